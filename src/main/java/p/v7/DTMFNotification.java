package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A DTMF notification (SIPNotification.NOTIFICATION_DTMF).
 */
public class DTMFNotification extends SIPNotification {
}
