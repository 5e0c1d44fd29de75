package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A NEWUSER notification (SIPNotification.NOTIFICATION_NEWUSER).
 */
public class NewContactNotification extends SIPNotification {
}
