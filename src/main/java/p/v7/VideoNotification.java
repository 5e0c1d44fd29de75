package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A VIDEO notification (SIPNotification.NOTIFICATION_VIDEO).
 */
public class VideoNotification extends SIPNotification {
}
