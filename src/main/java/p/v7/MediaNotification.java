package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A MEDIA notification (SIPNotification.NOTIFICATION_MEDIA).
 */
public class MediaNotification extends SIPNotification {
}
