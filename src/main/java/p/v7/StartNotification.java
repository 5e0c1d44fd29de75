package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A START notification (SIPNotification.NOTIFICATION_START).
 */
public class StartNotification extends SIPNotification {
}
