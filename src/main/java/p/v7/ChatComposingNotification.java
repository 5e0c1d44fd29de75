package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A CHATCOMPOSING notification (SIPNotification.NOTIFICATION_CHATCOMPOSING).
 */
public class ChatComposingNotification extends SIPNotification {
}
