package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A CHAT notification (SIPNotification.NOTIFICATION_CHAT).
 */
public class ChatNotification extends SIPNotification {
}
