package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A BLOCK notification (SIPNotification.NOTIFICATION_BLOCK).
 */
public class BlockNotification extends SIPNotification {
}
