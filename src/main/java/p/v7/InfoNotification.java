package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A INFO notification (SIPNotification.NOTIFICATION_INFO).
 */
public class InfoNotification extends SIPNotification {
}
