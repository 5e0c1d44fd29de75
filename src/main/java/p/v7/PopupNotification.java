package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A POPUP notification (SIPNotification.NOTIFICATION_POPUP).
 */
public class PopupNotification extends SIPNotification {
}
