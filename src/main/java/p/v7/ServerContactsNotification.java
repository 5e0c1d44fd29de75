package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A SERVERCONTACTS notification (SIPNotification.NOTIFICATION_SERVERCONTACTS).
 */
public class ServerContactsNotification extends SIPNotification {
}
