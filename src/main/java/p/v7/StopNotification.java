package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A STOP notification (SIPNotification.NOTIFICATION_STOP).
 */
public class StopNotification extends SIPNotification {
}
