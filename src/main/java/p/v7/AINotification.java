package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A AI notification (SIPNotification.NOTIFICATION_AI).
 */
public class AINotification extends SIPNotification {
}
