package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A VREC notification (SIPNotification.NOTIFICATION_VREC).
 */
public class VrecNotification extends SIPNotification {
}
