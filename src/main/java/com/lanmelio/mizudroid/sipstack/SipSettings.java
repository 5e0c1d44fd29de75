package com.lanmelio.mizudroid.sipstack;

/**
 * The engine's settings, state, log and notification object ("common" of WebPhone).
 */
public class SipSettings {
    // members: dialer, call log, tab host
    /** Provisioning level (3 or more: valid provisioning) and mode (2: provisioned by the app). */
    public static int provisioningLevel = 0;
    public static int provisioningMode = 0;
    /** The theme used when the "theme" setting is unset (22 is the grey/green theme). */
    public static int defaultTheme = 0;
    /** The voicemail number the server or provisioning gave; "" when none. */
    public static String voicemailNumber = "";

    public static int getApiLevel() {
        return android.os.Build.VERSION.SDK_INT;
    }
    // members: contacts
    /** The original (server) contacts filter of the contacts tab. */
    public static boolean originalContactsFilter = false;
    /** Contact sync (phonebook upload): a negative mode turns it off. */
    public static int contactSyncMode = 0;
    /** Where the contact sync uploads to: [s]ftp[s]://user:password@host[:port]/path. */
    public static String contactSyncUrl = "";
    // members: accounts
    /** The SIP accounts of these settings (accounts screen). */
    public lib.accounts.AccountManager accountManager = null;
    /** Set once the stored account list was loaded into accountManager. */
    public boolean accountsLoaded = false;
    /** 2 asks the stack to register the accounts again. */
    public int reregister = 0;
    public static boolean enabled = false;
    public static boolean debug = false;
    // members: sign-up
    /** The white-label brand code; brand-specific features check it (29, 50, 53, 56, 57 ...). */
    public static int brandId = 0;
    // members: sipstack, audio helpers
    /** The current settings object (the last one created, or a default one made on first use). */
    public static SipSettings instance = null;
    public android.content.Context context = null;
    public SipStack sipStack = null;
    /** Log detail level: a line of level n is written when n <= logLevel. */
    public int logLevel = 5;

    public static SipSettings getInstance() {
        if (instance == null) instance = new SipSettings();
        return instance;
    }

    public static SipSettings create(android.content.Context context, SipStack sipStack) {
        SipSettings settings = new SipSettings();
        settings.attach(context, sipStack);
        instance = settings;
        return settings;
    }

    public void attach(android.content.Context context, SipStack sipStack) {
        this.context = context;
        this.sipStack = sipStack;
        if (lib.core.AppCore.getInstance().context == null && context != null) lib.core.AppCore.getInstance().context = context.getApplicationContext();
    }

    /** Writes a log line of this level when level <= logLevel; with logCollectMode 1 or more it is also kept for API_GetLogs. */
    public void log(int level, String text, boolean reserved) {
        if (level > logLevel) return;
        android.util.Log.v("AJVoIP", text);
        if (logCollectMode < 1) return;
        synchronized (this) {
            if (collectedLogs == null) collectedLogs = new java.util.ArrayList();
        }
        synchronized (collectedLogs) {
            if (collectedLogs.size() > 10000) collectedLogs.remove(0);
            collectedLogs.add(text);
        }
    }

    public void logException(int level, String text, Throwable e) {
        android.util.Log.v("EXCEPTION", level + ", " + text, e);
    }

    /** Process-wide switches of the SDK. mediaFeatureLevel stays 0 while the licence blocks (D7). */
    public static boolean fullStopRequested = false;
    public static boolean stopPreviousInstance = false;
    public static int callState = 0;
    public static int chatMode = 0;
    public static int pushMode = 0;
    public static int mediaFeatureLevel = 0;
    public static String rtcServer = "";
    public static int videoEnabled = 0;

    public static SipSettings createForPhone(shared.voip.WebPhone phone) {
        return create(phone.context, phone.sipStack);
    }

    public static String boolToString(boolean value) {
        return value ? "true" : "false";
    }

    public static int convertSampleRate(byte[] in, int inOffset, int inLen, byte[] out, int outOffset, int inRate, int outRate) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String resolvePath(String path) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String pushStateToString(int state) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Stop state. */
    public boolean stopRequested = false;
    public boolean stopped = false;
    public boolean terminated = false;
    /** Logging: the API thread, and the log lines collected for API_GetLogs when logCollectMode >= 1. */
    public long apiThreadId = 0L;
    public int logCollectMode = 0;
    public java.util.List collectedLogs = null;
    /** Video. */
    public int videoDisplayState = 0;
    public int videoCodecType = 0;
    public int h264Payload = 0;
    public int h263Payload = 0;
    public shared.voip.Endpoint videoEndpoint = null;
    /** Ringing. */
    public boolean ringSuppressed = false;
    public int ringSuppressReason = 0;
    public long ringSuppressUntil = 0L;
    public int ringState = 0;
    /** Licence (D7). */
    public String licenseMessage = "";
    public int licenseCode = 0;
    /** User activity and timing. */
    public boolean userActivity = false;
    public long lastAcceptTime = 0L;
    public long lastChatTime = 0L;
    public boolean idle = false;
    /** Audio routing: audioRoute 8 or more = bluetooth; speakerMode above 1 = loudspeaker. */
    public int audioRoute = 0;
    public int speakerMode = 0;
    /** Paths. */
    public String altWorkdir = "";
    public String workdir = "";
    public String pathPrefix = "";
    /** Lists and last values. */
    public String blacklist = "";
    public String whitelist = "";
    public String lastRecFileName = "";
    public String lastInvite = "";
    public shared.voip.Endpoint hiddenEndpoint = null;
    /** Listeners and delivery modes. */
    public SIPMediaListener mediaListener = null;
    public int sendMediaMode = 0;
    public java.util.List<SIPNotificationListener> notificationListeners = null;
    public int notificationMode = 0;
    public int presenceConfig = 0;
    public int presenceMode = 0;
    public StringBuilder presenceBuffer = null;
    public StringBuilder presenceBuilder = null;
    /** Network and media. */
    public javax.net.ssl.SSLContext sslContext = null;
    public int maxPacketSize = 0;
    public String streamingMessage = "";
    /** API_WaitForNotification's filter and lock. */
    public int waitFilterEvent = -9;
    public int waitFilterLine = 0;
    public String waitFilterText = "";
    public Object waitLock = null;
    /** The video page's WebView code version. */
    public String webViewVersion = "";
    public int defaultWebViewVersion = 0;
    public int webDebugLevel = 0;


    public android.app.Activity getActivity() {
        throw new UnsupportedOperationException("not written yet");
    }

    public shared.voip.Endpoint getVideoEndpoint() {
        return videoEndpoint;
    }

    public void setVideoEndpoint(shared.voip.Endpoint endpoint) {
        videoEndpoint = endpoint;
    }

    public long getVideoTimestamp() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getCodecName(int payload) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isLicenseBlocked() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void showError(String text) {
        throw new UnsupportedOperationException("not written yet");
    }


    public String getAddress(int type, int line) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getDeviceId(int type) {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getNetworkSpeed() {
        throw new UnsupportedOperationException("not written yet");
    }


    public int checkPushNotifications(boolean needsConnect) {
        throw new UnsupportedOperationException("not written yet");
    }


    public boolean isIdle() {
        return idle;
    }

    public boolean setIdle(int reason, boolean idle, boolean reserved) {
        this.idle = idle;
        return true;
    }

    public boolean isOnline(boolean check) {
        throw new UnsupportedOperationException("not written yet");
    }



    public boolean isSpeaking() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean playTone(int tone, int duration, Object reserved) {
        throw new UnsupportedOperationException("not written yet");
    }

    public int writeFile(String data, String path, boolean append) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isMizuServer(String server, String reserved) {
        throw new UnsupportedOperationException("not written yet");
    }

    public shared.voip.Contact findContact(String name) {
        throw new UnsupportedOperationException("not written yet");
    }


    public boolean isPrivateServer() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getIntSetting(int def, String key) {
        return lib.core.AppCore.getInstance().getIntSetting(def, key, false);
    }

    public void setIntSetting(int value, String key) {
        lib.core.AppCore.getInstance().saveSetting(key, Integer.toString(value));
    }
    /** Audio level meters fed by VoiceActivityDetector (outgoing and incoming direction). */
    public long outgoingLevelSum = 0L;
    public long outgoingLevelCount = 0L;
    public long outgoingLevelMax = 0L;
    public boolean outgoingLevelUpdated = false;
    public long incomingLevelSum = 0L;
    public long incomingLevelCount = 0L;
    public long incomingLevelMax = 0L;
    public boolean incomingLevelUpdated = false;
    /** Calls and lines in use, as the audio helpers see them. */
    public int callCount = 0;
    public int lineCount = 0;
    /** When a StatusLine was last touched (elapsedRealtime). */
    public long lastStatusTime = 0L;

    public boolean isInCall() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Engine parameters set through WebPhone.setParameter (names in lower case). */
    public java.util.Map<String, String> parameters = new java.util.concurrent.ConcurrentHashMap<String, String>();
    /** Registration: 0 not registered, 1 registering, 2 registered, 3 failed (with the server's code and reason). */
    public int regState = 0;
    public int regFailCode = 0;
    public String regFailReason = "";

    /** A parameter set on the engine, else the app's saved setting of that name ("" when neither). */
    public String getParameter(String name) {
        String value = parameters.get(name.toLowerCase());
        return value != null ? value : lib.core.AppCore.getInstance().getSetting(name, false);
    }

    /**
     * Turns a notification line "TYPE,line,..." into its SIPNotification subclass, the type read from the first
     * field by the words of getNotificationTypeText, and hands it to every listener (its onXxx, then onAll),
     * MEDIA to the media listener. null for an empty line.
     */
    public SIPNotification parseNotification(String text) {
        if (text == null || text.trim().length() == 0) return null;
        String[] fields = text.trim().split(",", 3);
        SIPNotification probe = new SIPNotification(this);
        int type = SIPNotification.NOTIFICATION_INVALID;
        for (int t = SIPNotification.NOTIFICATION_STATUS; t <= SIPNotification.NOTIFICATION_AI; t++) {
            probe.notification_type = t;
            if (probe.getNotificationTypeText().equalsIgnoreCase(fields[0].trim())) type = t;
        }
        SIPNotification notification = newNotification(type);
        notification.common = this;
        notification.notification_string = text.trim();
        notification.notification_type = type;
        notification.line = fields.length > 1 ? lib.core.AppCore.toInt(fields[1], -1) : -1;
        if (type == SIPNotification.NOTIFICATION_MEDIA && mediaListener != null) mediaListener.onMedia((p.v7.MediaNotification) notification);
        if (notificationListeners != null) {
            for (SIPNotificationListener listener : new java.util.ArrayList<SIPNotificationListener>(notificationListeners)) {
                try {
                    deliver(listener, notification);
                    listener.onAll(notification);
                } catch (Throwable e) {
                    logException(2, "notification listener", e);
                }
            }
        }
        return notification;
    }

    private static SIPNotification newNotification(int type) {
        switch (type) {
            case SIPNotification.NOTIFICATION_STATUS: return new p.v7.StatusNotification();
            case SIPNotification.NOTIFICATION_CDR: return new p.v7.CDRNotification();
            case SIPNotification.NOTIFICATION_LOG: return new p.v7.LogNotification();
            case SIPNotification.NOTIFICATION_EVENT: return new p.v7.EventNotification();
            case SIPNotification.NOTIFICATION_POPUP: return new p.v7.PopupNotification();
            case SIPNotification.NOTIFICATION_LINE: return new p.v7.LineNotification();
            case SIPNotification.NOTIFICATION_REGISTER: return new p.v7.RegisterNotification();
            case SIPNotification.NOTIFICATION_PRESENCE: return new p.v7.PresenceNotification();
            case SIPNotification.NOTIFICATION_BLF: return new p.v7.BLFNotification();
            case SIPNotification.NOTIFICATION_DTMF: return new p.v7.DTMFNotification();
            case SIPNotification.NOTIFICATION_INFO: return new p.v7.InfoNotification();
            case SIPNotification.NOTIFICATION_USSD: return new p.v7.USSDNotification();
            case SIPNotification.NOTIFICATION_CHAT: return new p.v7.ChatNotification();
            case SIPNotification.NOTIFICATION_CHATREPORT: return new p.v7.ChatReportNotification();
            case SIPNotification.NOTIFICATION_CHATCOMPOSING: return new p.v7.ChatComposingNotification();
            case SIPNotification.NOTIFICATION_START: return new p.v7.StartNotification();
            case SIPNotification.NOTIFICATION_STOP: return new p.v7.StopNotification();
            case SIPNotification.NOTIFICATION_SHOULDRESET: return new p.v7.ShouldResetNotification();
            case SIPNotification.NOTIFICATION_GROUP: return new p.v7.GroupNotification();
            case SIPNotification.NOTIFICATION_VREC: return new p.v7.VrecNotification();
            case SIPNotification.NOTIFICATION_PLAYREADY: return new p.v7.PlayReadyNotification();
            case SIPNotification.NOTIFICATION_SIP: return new p.v7.SIPMessageNotification();
            case SIPNotification.NOTIFICATION_BLOCK: return new p.v7.BlockNotification();
            case SIPNotification.NOTIFICATION_VAD: return new p.v7.VADNotification();
            case SIPNotification.NOTIFICATION_RTPE: return new p.v7.RTPENotification();
            case SIPNotification.NOTIFICATION_RTPT: return new p.v7.RTPTNotification();
            case SIPNotification.NOTIFICATION_RTPSTAT: return new p.v7.RTPStatNotification();
            case SIPNotification.NOTIFICATION_CREDIT: return new p.v7.CreditNotification();
            case SIPNotification.NOTIFICATION_RATING: return new p.v7.RatingNotification();
            case SIPNotification.NOTIFICATION_MWI: return new p.v7.MWINotification();
            case SIPNotification.NOTIFICATION_SERVERCONTACTS: return new p.v7.ServerContactsNotification();
            case SIPNotification.NOTIFICATION_NEWUSER: return new p.v7.NewContactNotification();
            case SIPNotification.NOTIFICATION_ANSWER: return new p.v7.AnswerNotification();
            case SIPNotification.NOTIFICATION_SRS: return new p.v7.SRSNotification();
            case SIPNotification.NOTIFICATION_VIDEO: return new p.v7.VideoNotification();
            case SIPNotification.NOTIFICATION_LICKEY: return new p.v7.LicKeyNotification();
            case SIPNotification.NOTIFICATION_APIRESULT: return new p.v7.APIResultNotification();
            case SIPNotification.NOTIFICATION_ACCOUNT: return new p.v7.AccountNotification();
            case SIPNotification.NOTIFICATION_AI: return new p.v7.AINotification();
            case SIPNotification.NOTIFICATION_MEDIA: return new p.v7.MediaNotification();
            default: return new SIPNotification();
        }
    }

    private static void deliver(SIPNotificationListener listener, SIPNotification notification) {
        switch (notification.notification_type) {
            case SIPNotification.NOTIFICATION_STATUS: listener.onStatus((p.v7.StatusNotification) notification); break;
            case SIPNotification.NOTIFICATION_CDR: listener.onCDR((p.v7.CDRNotification) notification); break;
            case SIPNotification.NOTIFICATION_LOG: listener.onLog((p.v7.LogNotification) notification); break;
            case SIPNotification.NOTIFICATION_EVENT: listener.onEvent((p.v7.EventNotification) notification); break;
            case SIPNotification.NOTIFICATION_POPUP: listener.onPopup((p.v7.PopupNotification) notification); break;
            case SIPNotification.NOTIFICATION_LINE: listener.onLine((p.v7.LineNotification) notification); break;
            case SIPNotification.NOTIFICATION_REGISTER: listener.onRegister((p.v7.RegisterNotification) notification); break;
            case SIPNotification.NOTIFICATION_PRESENCE: listener.onPresence((p.v7.PresenceNotification) notification); break;
            case SIPNotification.NOTIFICATION_BLF: listener.onBLF((p.v7.BLFNotification) notification); break;
            case SIPNotification.NOTIFICATION_DTMF: listener.onDTMF((p.v7.DTMFNotification) notification); break;
            case SIPNotification.NOTIFICATION_INFO: listener.onINFO((p.v7.InfoNotification) notification); break;
            case SIPNotification.NOTIFICATION_USSD: listener.onUSSD((p.v7.USSDNotification) notification); break;
            case SIPNotification.NOTIFICATION_CHAT: listener.onChat((p.v7.ChatNotification) notification); break;
            case SIPNotification.NOTIFICATION_CHATREPORT: listener.onChatReport((p.v7.ChatReportNotification) notification); break;
            case SIPNotification.NOTIFICATION_CHATCOMPOSING: listener.onChatComposing((p.v7.ChatComposingNotification) notification); break;
            case SIPNotification.NOTIFICATION_START: listener.onStart((p.v7.StartNotification) notification); break;
            case SIPNotification.NOTIFICATION_STOP: listener.onStop((p.v7.StopNotification) notification); break;
            case SIPNotification.NOTIFICATION_SHOULDRESET: listener.onShouldReset((p.v7.ShouldResetNotification) notification); break;
            case SIPNotification.NOTIFICATION_GROUP: listener.onGroup((p.v7.GroupNotification) notification); break;
            case SIPNotification.NOTIFICATION_VREC: listener.onVrec((p.v7.VrecNotification) notification); break;
            case SIPNotification.NOTIFICATION_PLAYREADY: listener.onPlayReady((p.v7.PlayReadyNotification) notification); break;
            case SIPNotification.NOTIFICATION_SIP: listener.onSIP((p.v7.SIPMessageNotification) notification); break;
            case SIPNotification.NOTIFICATION_BLOCK: listener.onBlock((p.v7.BlockNotification) notification); break;
            case SIPNotification.NOTIFICATION_VAD: listener.onVAD((p.v7.VADNotification) notification); break;
            case SIPNotification.NOTIFICATION_RTPE: listener.onRTPE((p.v7.RTPENotification) notification); break;
            case SIPNotification.NOTIFICATION_RTPT: listener.onRTPT((p.v7.RTPTNotification) notification); break;
            case SIPNotification.NOTIFICATION_RTPSTAT: listener.onRTPStat((p.v7.RTPStatNotification) notification); break;
            case SIPNotification.NOTIFICATION_CREDIT: listener.onCredit((p.v7.CreditNotification) notification); break;
            case SIPNotification.NOTIFICATION_RATING: listener.onRating((p.v7.RatingNotification) notification); break;
            case SIPNotification.NOTIFICATION_MWI: listener.onMWI((p.v7.MWINotification) notification); break;
            case SIPNotification.NOTIFICATION_SERVERCONTACTS: listener.onServerContacts((p.v7.ServerContactsNotification) notification); break;
            case SIPNotification.NOTIFICATION_NEWUSER: listener.onNewContact((p.v7.NewContactNotification) notification); break;
            case SIPNotification.NOTIFICATION_ANSWER: listener.onAnswer((p.v7.AnswerNotification) notification); break;
            case SIPNotification.NOTIFICATION_SRS: listener.onSRS((p.v7.SRSNotification) notification); break;
            case SIPNotification.NOTIFICATION_VIDEO: listener.onVideo((p.v7.VideoNotification) notification); break;
            case SIPNotification.NOTIFICATION_LICKEY: listener.onLicKey((p.v7.LicKeyNotification) notification); break;
            case SIPNotification.NOTIFICATION_APIRESULT: listener.onAPIResult((p.v7.APIResultNotification) notification); break;
            case SIPNotification.NOTIFICATION_ACCOUNT: listener.onAccount((p.v7.AccountNotification) notification); break;
            case SIPNotification.NOTIFICATION_AI: listener.onAI((p.v7.AINotification) notification); break;
        }
    }

    /** Stops the engine of this stack (SipStack.API_Stop and StackCommand); mode 0 stops at once. */
    public void stop(SipStack sipStack, int line, int mode) {
        if (sipStack != null && sipStack.GetPhone() != null) sipStack.GetPhone().stopEngine(mode, terminated);
    }

    public boolean isRegistered() {
        return regState == 2;
    }

    public int getRegisteredState() {
        return regState;
    }

    /** Why the last registration failed: the server's reason, with its code when extended; "" when it did not. */
    public String getRegFailReason(boolean extended) {
        if (regState != 3) return "";
        return extended ? regFailCode + " " + regFailReason : regFailReason;
    }

    /** Deletes the engine parameters and the saved settings. */
    public void clearSettings(int level, int mode) {
        parameters.clear();
        android.content.Context ctx = lib.core.AppCore.getInstance().context;
        if (ctx != null) ctx.getSharedPreferences("settings", android.content.Context.MODE_PRIVATE).edit().clear().apply();
    }

    public void applyLogLevel() {
        lib.core.AppCore.logLevel = logLevel;
    }
}
