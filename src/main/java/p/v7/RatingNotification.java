package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A RATING notification (SIPNotification.NOTIFICATION_RATING).
 */
public class RatingNotification extends SIPNotification {
}
