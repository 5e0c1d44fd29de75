package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A REGISTER notification (SIPNotification.NOTIFICATION_REGISTER).
 */
public class RegisterNotification extends SIPNotification {
}
