package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A CREDIT notification (SIPNotification.NOTIFICATION_CREDIT).
 */
public class CreditNotification extends SIPNotification {
}
