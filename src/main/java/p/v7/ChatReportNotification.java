package p.v7;

import com.lanmelio.mizudroid.sipstack.SIPNotification;

/**
 * A CHATREPORT notification (SIPNotification.NOTIFICATION_CHATREPORT).
 */
public class ChatReportNotification extends SIPNotification {
}
