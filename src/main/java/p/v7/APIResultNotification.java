package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A APIRESULT notification (SIPNotification.NOTIFICATION_APIRESULT).
 */
public class APIResultNotification extends SIPNotification {
}
