package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A MWI notification (SIPNotification.NOTIFICATION_MWI).
 */
public class MWINotification extends SIPNotification {
}
