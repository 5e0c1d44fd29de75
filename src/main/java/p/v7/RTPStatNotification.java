package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A RTPSTAT notification (SIPNotification.NOTIFICATION_RTPSTAT).
 */
public class RTPStatNotification extends SIPNotification {
}
