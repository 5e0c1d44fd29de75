package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A BLF notification (SIPNotification.NOTIFICATION_BLF).
 */
public class BLFNotification extends SIPNotification {
}
