package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A ACCOUNT notification (SIPNotification.NOTIFICATION_ACCOUNT).
 */
public class AccountNotification extends SIPNotification {
}
