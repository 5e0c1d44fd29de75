/*
 * Base type for notifications from the SIP stack. It holds a numeric kind, a line number and a
 * text form, and it maps the kind to a short name. Both constructors only bind the settings
 * object. The kind therefore stays -1 (INVALID), the line stays -1 and the text stays empty until
 * code that can reach the protected fields sets them. @Keep marks the class to be kept by code
 * shrinking, so apps can use it by name.
 */
package com.lanmelio.mizudroid.sipstack;

import androidx.annotation.Keep;

@Keep
public class SIPNotification {
    /**
     * Real kinds run from 0 to 39 with no gaps; the two negative codes lie outside that range.
     */
    public static final int NOTIFICATION_ALL = -2;
    public static final int NOTIFICATION_INVALID = -1;
    public static final int NOTIFICATION_STATUS = 0;
    public static final int NOTIFICATION_CDR = 1;
    public static final int NOTIFICATION_LOG = 2;
    public static final int NOTIFICATION_EVENT = 3;
    public static final int NOTIFICATION_POPUP = 4;
    public static final int NOTIFICATION_LINE = 5;
    public static final int NOTIFICATION_REGISTER = 6;
    public static final int NOTIFICATION_PRESENCE = 7;
    public static final int NOTIFICATION_BLF = 8;
    public static final int NOTIFICATION_DTMF = 9;
    public static final int NOTIFICATION_INFO = 10;
    public static final int NOTIFICATION_USSD = 11;
    public static final int NOTIFICATION_CHAT = 12;
    public static final int NOTIFICATION_CHATREPORT = 13;
    public static final int NOTIFICATION_CHATCOMPOSING = 14;
    public static final int NOTIFICATION_START = 15;
    public static final int NOTIFICATION_STOP = 16;
    public static final int NOTIFICATION_SHOULDRESET = 17;
    public static final int NOTIFICATION_GROUP = 18;
    public static final int NOTIFICATION_VREC = 19;
    public static final int NOTIFICATION_PLAYREADY = 20;
    public static final int NOTIFICATION_SIP = 21;
    public static final int NOTIFICATION_BLOCK = 22;
    public static final int NOTIFICATION_VAD = 23;
    public static final int NOTIFICATION_RTPE = 24;
    public static final int NOTIFICATION_RTPT = 25;
    public static final int NOTIFICATION_RTPSTAT = 26;
    public static final int NOTIFICATION_CREDIT = 27;
    public static final int NOTIFICATION_RATING = 28;
    public static final int NOTIFICATION_MWI = 29;
    public static final int NOTIFICATION_SERVERCONTACTS = 30;
    public static final int NOTIFICATION_NEWUSER = 31;
    public static final int NOTIFICATION_ANSWER = 32;
    public static final int NOTIFICATION_VIDEO = 33;
    public static final int NOTIFICATION_SRS = 34;
    public static final int NOTIFICATION_LICKEY = 35;
    public static final int NOTIFICATION_APIRESULT = 36;
    public static final int NOTIFICATION_ACCOUNT = 37;
    public static final int NOTIFICATION_MEDIA = 38;
    public static final int NOTIFICATION_AI = 39;


    /**
     * The no-argument constructor fills this with the shared settings singleton, and the other
     * constructor takes the one passed in.
     */
    protected SipSettings common = null;
    /**
     * Text returned by toString; empty until set.
     */
    protected String notification_string = "";
    /**
     * Starts at -1, the same as NOTIFICATION_INVALID, so an unfilled notification reports INVALID.
     */
    protected int notification_type = -1;
    /**
     * Line the notification refers to, or -1 when none is set.
     */
    protected int line = -1;

    public SIPNotification() {
        common = SipSettings.getInstance();
    }

    public SIPNotification(SipSettings common) {
        this.common = common;
    }



    public int getNotificationType()
    {
        return notification_type;
    }

    /**
     * Every constant above has a case whose text is the constant name without its NOTIFICATION_
     * prefix; any other value returns a fixed prefix followed by the number, so 40 gives that
     * prefix and then 40.
     */
    public String getNotificationTypeText()
    {
        switch (notification_type)
        {
            case NOTIFICATION_AI:
                return "AI";
            case NOTIFICATION_MEDIA:
                return "MEDIA";
            case NOTIFICATION_SIP:
                return "SIP";
            case NOTIFICATION_STATUS:
                return "STATUS";
            case NOTIFICATION_CDR:
                return "CDR";
            case NOTIFICATION_BLF:
                return "BLF";
           case NOTIFICATION_LINE:
                return "LINE";
           case NOTIFICATION_REGISTER:
                return "REGISTER";
            case NOTIFICATION_CREDIT:
                return "CREDIT";
            case NOTIFICATION_DTMF:
                return "DTMF";
            case NOTIFICATION_ANSWER:
                return "ANSWER";
            case NOTIFICATION_ACCOUNT:
                return "ACCOUNT";
            case NOTIFICATION_APIRESULT:
                return "APIRESULT";
            case NOTIFICATION_CHAT:
                return "CHAT";
            case NOTIFICATION_CHATREPORT:
                return "CHATREPORT";
            case NOTIFICATION_CHATCOMPOSING:
                return "CHATCOMPOSING";
            case NOTIFICATION_MWI:
                return "MWI";
            case NOTIFICATION_LICKEY:
                return "LICKEY";
            case NOTIFICATION_INFO:
                return "INFO";
            case NOTIFICATION_POPUP:
                return "POPUP";
            case NOTIFICATION_PRESENCE:
                return "PRESENCE";
            case NOTIFICATION_SERVERCONTACTS:
                return "SERVERCONTACTS";
            case NOTIFICATION_NEWUSER:
                return "NEWUSER";
            case NOTIFICATION_RATING:
                return "RATING";
            case NOTIFICATION_RTPE:
                return "RTPE";
            case NOTIFICATION_RTPSTAT:
                return "RTPSTAT";
            case NOTIFICATION_RTPT:
                return "RTPT";
            case NOTIFICATION_VIDEO:
                return "VIDEO";
            case NOTIFICATION_SRS:
                return "SRS";
            case NOTIFICATION_USSD:
                return "USSD";
            case NOTIFICATION_VAD:
                return "VAD";
            case NOTIFICATION_PLAYREADY:
                return "PLAYREADY";
            case NOTIFICATION_BLOCK:
                return "BLOCK";
            case NOTIFICATION_LOG:
                return "LOG";
            case NOTIFICATION_GROUP:
                return "GROUP";
            case NOTIFICATION_START:
                return "START";
            case NOTIFICATION_STOP:
                return "STOP";
            case NOTIFICATION_EVENT:
                return "EVENT";
            case NOTIFICATION_ALL:
                return "ALL";
            case NOTIFICATION_SHOULDRESET:
                return "SHOULDRESET";
            case NOTIFICATION_INVALID:
                return "INVALID";
            case NOTIFICATION_VREC:
                return "VREC";
            default:
                return "UNKNWON"+notification_type;
        }
    }

    /**
     * Logging or string concatenation therefore shows the text form, not the kind.
     */
    @Override
    public String toString() {
        return notification_string;
    }
}
