package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A STATUS notification (SIPNotification.NOTIFICATION_STATUS).
 */
public class StatusNotification extends SIPNotification {
}
