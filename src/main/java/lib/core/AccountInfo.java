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

    /**
     * Reads the configuration from the app's settings: usevoip (default 6: calls open the call screen),
     * accessprefix, accessnumber, phonetophoneurl, rechargeurl, callbackurl, chatmode, smsgateway, and the
     * account's sipusername (or username).
     */
    public static void load() {
        AppCore core = AppCore.getInstance();
        useVoip = core.getIntSetting(6, "usevoip", false);
        accessPrefix = core.getSetting("accessprefix", false);
        accessNumber = core.getSetting("accessnumber", false);
        phoneToPhoneUrl = core.getSetting("phonetophoneurl", false);
        rechargeUrl = core.getSetting("rechargeurl", false);
        callbackUrl = core.getSetting("callbackurl", false);
        chatMode = core.getIntSetting(0, "chatmode", false);
        smsGateway = core.getSetting("smsgateway", false);
        username = core.getSetting("sipusername", false);
        if (username.length() == 0) username = core.getSetting("username", false);
    }
}
