package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A RTPE notification (SIPNotification.NOTIFICATION_RTPE).
 */
public class RTPENotification extends SIPNotification {
}
