package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A USSD notification (SIPNotification.NOTIFICATION_USSD).
 */
public class USSDNotification extends SIPNotification {
}
