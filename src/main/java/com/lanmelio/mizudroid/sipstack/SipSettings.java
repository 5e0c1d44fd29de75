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
    }

    public void log(int level, String text, boolean reserved) {
        if (level <= logLevel) android.util.Log.v("AJVoIP", text);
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

    public void stop(SipStack sipStack, int line, int mode) {
        throw new UnsupportedOperationException("not written yet");
    }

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

    public void clearSettings(int level, int mode) {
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

    public SIPNotification parseNotification(String notification) {
        throw new UnsupportedOperationException("not written yet");
    }

    public int checkPushNotifications(boolean needsConnect) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getRegFailReason(boolean extended) {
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

    public boolean isRegistered() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getRegisteredState() {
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

    public void applyLogLevel() {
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
}
