package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A SHOULDRESET notification (SIPNotification.NOTIFICATION_SHOULDRESET).
 */
public class ShouldResetNotification extends SIPNotification {
}
