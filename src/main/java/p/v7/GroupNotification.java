package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A GROUP notification (SIPNotification.NOTIFICATION_GROUP).
 */
public class GroupNotification extends SIPNotification {
}
