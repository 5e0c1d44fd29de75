package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A LICKEY notification (SIPNotification.NOTIFICATION_LICKEY).
 */
public class LicKeyNotification extends SIPNotification {
}
