package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A ANSWER notification (SIPNotification.NOTIFICATION_ANSWER).
 */
public class AnswerNotification extends SIPNotification {
}
