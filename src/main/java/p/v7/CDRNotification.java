package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A CDR notification (SIPNotification.NOTIFICATION_CDR).
 */
public class CDRNotification extends SIPNotification {
}
