package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A PRESENCE notification (SIPNotification.NOTIFICATION_PRESENCE).
 */
public class PresenceNotification extends SIPNotification {
}
