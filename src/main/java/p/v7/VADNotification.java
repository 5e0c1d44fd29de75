package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A VAD notification (SIPNotification.NOTIFICATION_VAD).
 */
public class VADNotification extends SIPNotification {
}
