package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A SIP notification (SIPNotification.NOTIFICATION_SIP).
 */
public class SIPMessageNotification extends SIPNotification {
}
