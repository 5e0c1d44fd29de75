package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A EVENT notification (SIPNotification.NOTIFICATION_EVENT).
 */
public class EventNotification extends SIPNotification {
}
