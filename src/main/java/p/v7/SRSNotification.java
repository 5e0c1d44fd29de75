package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A SRS notification (SIPNotification.NOTIFICATION_SRS).
 */
public class SRSNotification extends SIPNotification {
}
