package lib.core;

/**
 * The main account's configuration as the screens read it: how calls are routed (useVoip), the
 * access number and prefix, the callback, phone-to-phone and recharge URLs, and chat/SMS routing.
 */
public class AccountInfo {
    public static int useVoip = 0;
    public static String accessPrefix = "";
    public static String accessNumber = "";
    public static String phoneToPhoneUrl = "";
    public static String rechargeUrl = "";
    public static String callbackUrl = "";
    public static int chatMode = 0;
    public static String smsGateway = "";
    /** The main account's username and sub-account (the contact sync's file name). */
    public static String username = "";
    public static String subAccount = "";
}
