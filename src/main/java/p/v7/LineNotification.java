package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A LINE notification (SIPNotification.NOTIFICATION_LINE).
 */
public class LineNotification extends SIPNotification {
}
