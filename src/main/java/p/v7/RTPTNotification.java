package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A RTPT notification (SIPNotification.NOTIFICATION_RTPT).
 */
public class RTPTNotification extends SIPNotification {
}
