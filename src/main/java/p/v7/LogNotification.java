package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A LOG notification (SIPNotification.NOTIFICATION_LOG).
 */
public class LogNotification extends SIPNotification {
}
