package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A PLAYREADY notification (SIPNotification.NOTIFICATION_PLAYREADY).
 */
public class PlayReadyNotification extends SIPNotification {
}
