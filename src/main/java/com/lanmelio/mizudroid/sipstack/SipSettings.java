package com.lanmelio.mizudroid.sipstack;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.SSLContext;

import lib.accounts.AccountManager;
import lib.core.AppCore;
import pcm.AudioSamples;
import p.v7.AINotification;
import p.v7.APIResultNotification;
import p.v7.AccountNotification;
import p.v7.AnswerNotification;
import p.v7.BLFNotification;
import p.v7.BlockNotification;
import p.v7.CDRNotification;
import p.v7.ChatComposingNotification;
import p.v7.ChatNotification;
import p.v7.ChatReportNotification;
import p.v7.CreditNotification;
import p.v7.DTMFNotification;
import p.v7.EventNotification;
import p.v7.GroupNotification;
import p.v7.InfoNotification;
import p.v7.LicKeyNotification;
import p.v7.LineNotification;
import p.v7.LogNotification;
import p.v7.MWINotification;
import p.v7.MediaNotification;
import p.v7.NewContactNotification;
import p.v7.PlayReadyNotification;
import p.v7.PopupNotification;
import p.v7.PresenceNotification;
import p.v7.RTPENotification;
import p.v7.RTPStatNotification;
import p.v7.RTPTNotification;
import p.v7.RatingNotification;
import p.v7.RegisterNotification;
import p.v7.SIPMessageNotification;
import p.v7.SRSNotification;
import p.v7.ServerContactsNotification;
import p.v7.ShouldResetNotification;
import p.v7.StartNotification;
import p.v7.StatusNotification;
import p.v7.StopNotification;
import p.v7.USSDNotification;
import p.v7.VADNotification;
import p.v7.VideoNotification;
import p.v7.VrecNotification;
import shared.voip.Contact;
import shared.voip.Endpoint;
import shared.voip.WebPhone;

/**
 * The engine's settings, state, log and notification object ("common" of WebPhone).
 */
public class SipSettings {
    /** Provisioning level (3 or more: valid provisioning) and mode (2: provisioned by the app). */
    public static int provisioningLevel = 0;
    public static int provisioningMode = 0;
    /** The theme used when the "theme" setting is unset (22 is the grey/green theme). */
    public static int defaultTheme = 0;
    /** The voicemail number the server or provisioning gave; "" when none. */
    public static String voicemailNumber = "";

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }
    /** Contact sync (phonebook upload): a negative mode turns it off. */
    public static int contactSyncMode = 0;
    /** Where the contact sync uploads to: [s]ftp[s]://user:password@host[:port]/path. */
    public static String contactSyncUrl = "";
    /** The SIP accounts of these settings (accounts screen). */
    public AccountManager accountManager = null;
    /** Set once the stored account list was loaded into accountManager. */
    public boolean accountsLoaded = false;
    /** 2 asks the stack to register the accounts again. */
    public int reregister = 0;
    /** The white-label brand code; brand-specific features check it (29, 50, 53, 56, 57 ...). */
    public static int brandId = 0;
    /** The current settings object (the last one created, or a default one made on first use). */
    public static SipSettings instance = null;
    public Context context = null;
    public SipStack sipStack = null;
    /** Log detail level: a line of level n is written when n <= logLevel. */
    public int logLevel = 5;

    public static SipSettings getInstance() {
        if (instance == null) instance = new SipSettings();
        return instance;
    }

    public static SipSettings create(Context context, SipStack sipStack) {
        SipSettings settings = new SipSettings();
        settings.attach(context, sipStack);
        instance = settings;
        return settings;
    }

    public void attach(Context context, SipStack sipStack) {
        this.context = context;
        this.sipStack = sipStack;
        if (AppCore.getInstance().context == null && context != null) AppCore.getInstance().context = context.getApplicationContext();
    }

    /** Writes a log line of this level when level <= logLevel; with logCollectMode 1 or more it is also kept for API_GetLogs. */
    public void log(int level, String text, boolean reserved) {
        if (level > logLevel) return;
        Log.v("AJVoIP", text);
        if (context != null) writeFile(text + "\n", filePath(LOG_FILE), true);
        if (logCollectMode < 1) return;
        synchronized (this) {
            if (collectedLogs == null) collectedLogs = new ArrayList<String>();
        }
        synchronized (collectedLogs) {
            if (collectedLogs.size() > 10000) collectedLogs.remove(0);
            collectedLogs.add(text);
        }
    }

    /** The log file in the work folder (API_GetLogPath). */
    public static final String LOG_FILE = "wphone.log";

    /** name in the work folder, or name itself when absolute, as a full path. */
    public String filePath(String name) {
        return resolvePath(name.startsWith("/") ? name : workdir + name);
    }

    /** The engine of these settings (through its SipStack), null when none. */
    public WebPhone phone() {
        return sipStack == null ? null : sipStack.GetPhone();
    }

    public NetworkInfo activeNetwork() {
        ConnectivityManager manager = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public void logException(int level, String text, Throwable e) {
        Log.v("EXCEPTION", level + ", " + text, e);
    }

    /** Process-wide switches of the SDK. mediaFeatureLevel stays 0 while the licence blocks. */
    public static boolean fullStopRequested = false;
    public static boolean stopPreviousInstance = false;
    public static int callState = 0;
    /** SIP chat (API_SendChat): 0 and 2 turn it off. */
    public static int chatMode = 1;
    public static int pushMode = 0;
    public static int mediaFeatureLevel = 0;
    public static String rtcServer = "";
    public static int videoEnabled = 0;

    public static SipSettings createForPhone(WebPhone phone) {
        return create(phone.context, phone.sipStack);
    }

    public static String boolToString(boolean value) {
        return value ? "true" : "false";
    }

    /** Resamples inLen bytes of 16-bit mono PCM from inRate to outRate (linear), as far as out holds; the bytes written. */
    public static int convertSampleRate(byte[] in, int inOffset, int inLen, byte[] out, int outOffset, int inRate, int outRate) {
        int inSamples = inLen / 2;
        int outSamples = (int) Math.min((long) inSamples * outRate / inRate, (out.length - outOffset) / 2);
        for (int i = 0; i < outSamples; i++) {
            double position = (double) i * inRate / outRate;
            int index = (int) position;
            int sample = AudioSamples.readSample(in, inOffset + 2 * index);
            int nextSample = index + 1 < inSamples ? AudioSamples.readSample(in, inOffset + 2 * index + 2) : sample;
            AudioSamples.writeSample((int) Math.round(sample + (nextSample - sample) * (position - index)), out, outOffset + 2 * i);
        }
        return outSamples * 2;
    }

    /** A path in the app's files folder ("" gives the folder, ending in '/'); absolute paths stay. */
    public static String resolvePath(String path) {
        if (path.startsWith("/")) return path;
        Context ctx = AppCore.getInstance().context != null || instance == null ? AppCore.getInstance().context : instance.context;
        return ctx == null ? path : ctx.getFilesDir().getAbsolutePath() + "/" + path;
    }

    /** The text of a checkPushNotifications state. */
    public static String pushStateToString(int state) {
        switch (state) {
            case 0: return "push off";
            case 1: return "push on, no token";
            case 11: return "push set, not connected";
            case 12: return "push set, not registered yet";
            case 13: return "push registered";
            case 23: return "push registration failed";
            default: return "push state " + state;
        }
    }

    /** Stop state. */
    public boolean stopRequested = false;
    public boolean stopped = false;
    public boolean terminated = false;
    /** Logging: the API thread, and the log lines collected for API_GetLogs when logCollectMode >= 1. */
    public long apiThreadId = 0L;
    public int logCollectMode = 0;
    public List<String> collectedLogs = null;
    /** Video. */
    public int videoDisplayState = 0;
    public int videoCodecType = 0;
    public int h264Payload = 0;
    public int h263Payload = 0;
    public Endpoint videoEndpoint = null;
    /** Ringing. */
    public boolean ringSuppressed = false;
    public int ringSuppressReason = 0;
    public long ringSuppressUntil = 0L;
    public int ringState = 0;
    /** Licence. */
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
    public Endpoint hiddenEndpoint = null;
    /** Listeners and delivery modes. */
    public SIPMediaListener mediaListener = null;
    public int sendMediaMode = 0;
    public List<SIPNotificationListener> notificationListeners = null;
    public int notificationMode = 0;
    public int presenceConfig = 0;
    public int presenceMode = 0;
    public StringBuilder presenceBuffer = null;
    public StringBuilder presenceBuilder = null;
    /** Network and media. */
    public SSLContext sslContext = null;
    public int maxPacketSize = 0;
    public String streamingMessage = "is not enabled by the licence";
    /** API_WaitForNotification's filter and lock. */
    public int waitFilterEvent = -9;
    public int waitFilterLine = 0;
    public String waitFilterText = "";
    public Object waitLock = null;
    /** The video page's WebView code version. */
    public String webViewVersion = "";
    public int defaultWebViewVersion = 0;
    public int webDebugLevel = 0;


    /** The screen shown last (AppCore.currentActivity), null when none. */
    public Activity getActivity() {
        Context current = AppCore.getInstance().currentActivity;
        return current instanceof Activity ? (Activity) current : null;
    }

    public Endpoint getVideoEndpoint() {
        return videoEndpoint;
    }

    public void setVideoEndpoint(Endpoint endpoint) {
        videoEndpoint = endpoint;
    }

    /** The RTP timestamp of a video frame sent now: the 90 kHz video clock, 32 bits. */
    public long getVideoTimestamp() {
        return (android.os.SystemClock.elapsedRealtime() * 90) & 0xffffffffL;
    }

    /** The codec of an RTP payload type: the calls' G.711 ones and the video payloads set here; "" for others. */
    public String getCodecName(int payload) {
        if (payload == 0) return "PCMU";
        if (payload == 8) return "PCMA";
        if (payload > 0 && payload == h264Payload) return "H264";
        return payload > 0 && payload == h263Payload ? "H263" : "";
    }

    /** The licence check: no key is made or accepted, so it blocks, with its message and code. */
    public boolean isLicenseBlocked() {
        licenseMessage = "No valid licence key";
        licenseCode = 1;
        return true;
    }

    /** Logs the error and shows it to the app as a POPUP notification. */
    public void showError(String text) {
        log(1, "ERROR," + text, false);
        if (sipStack != null && sipStack.GetPhone() != null) sipStack.GetPhone().addNotification("POPUP,-1," + text);
    }


    /** The engine's local SIP address, ip:port. */
    public String getAddress(int type, int line) {
        WebPhone phone = phone();
        return phone == null ? "" : phone.localAddress + ":" + phone.localPort;
    }

    /** Type 1: the install's own id, made once and kept in the "deviceid" setting; other types: Android's id, else that one. */
    public String getDeviceId(int type) {
        String id = AppCore.getInstance().getSetting("deviceid", false);
        if (id.length() == 0) {
            id = UUID.randomUUID().toString();
            AppCore.getInstance().saveSetting("deviceid", id);
        }
        String android = type == 1 || context == null ? null : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return android != null && android.length() > 0 ? android : id;
    }

    /** 0 without a network, 2 on Wi-Fi or Ethernet, 1 on any other (mobile). */
    public int getNetworkSpeed() {
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) return 0;
        return info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET ? 2 : 1;
    }


    /**
     * The push state: 0 off, 1 no token, 11 set but not registered (needsConnect), 12 set and waiting for the
     * registration, 13 registered with the token, 23 the registration failed.
     */
    public int checkPushNotifications(boolean needsConnect) {
        WebPhone phone = phone();
        if (phone == null || phone.pushApi == 0) return 0;
        if (phone.pushXref.length() == 0) return 1;
        if (phone.pushRegistered && isRegistered()) return 13;
        if (regState == 3) return 23;
        return needsConnect ? 11 : 12;
    }


    public boolean isIdle() {
        return idle;
    }

    public boolean setIdle(int reason, boolean idle, boolean reserved) {
        this.idle = idle;
        return true;
    }

    /** Whether Android has a connected network (ConnectivityManager); true when no context tells. */
    public boolean isOnline(boolean check) {
        if (context == null) return true;
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }



    /** Whether the microphone's VAD hears talk. */
    public boolean isSpeaking() {
        WebPhone phone = phone();
        return phone != null && phone.vadOut != null && phone.vadOut.isTalking();
    }

    /** Plays a ToneGenerator tone (duration ms, -1 the tone's own); a negative tone stops the playing one. */
    public boolean playTone(int tone, int duration, Object reserved) {
        try {
            if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
            if (tone < 0) toneGenerator.stopTone();
            return tone < 0 || toneGenerator.startTone(tone, duration);
        } catch (Throwable e) {
            logException(3, "playTone " + tone, e);
            return false;
        }
    }

    public ToneGenerator toneGenerator = null;

    /** Writes (or appends) data to path (SipSettings.resolvePath); 1 when written, -1 when not. */
    public int writeFile(String data, String path, boolean append) {
        try {
            File file = new File(resolvePath(path));
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file, append);
            try {
                out.write(data.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            return 1;
        } catch (Throwable e) {
            logException(3, "writeFile " + path, e);
            return -1;
        }
    }

    /** Whether the registrar is this maker's server, as its Server header says. */
    public boolean isMizuServer(String server, String reserved) {
        WebPhone phone = phone();
        return phone != null && phone.serverAgent.toLowerCase().contains("mizu");
    }

    /** The engine's contact store: contacts by name in lower case (WebPhone's contact members). */
    public Map<String, Contact> contacts = new java.util.LinkedHashMap<String, Contact>();

    /** Keeps the contact store in the "contacts" parameter, one contact a line, which API_SaveSettings stores. */
    public void saveContacts() {
        StringBuilder text = new StringBuilder();
        for (Contact contact : contacts.values()) text.append(text.length() > 0 ? "\n" : "").append(contact);
        parameters.put("contacts", text.toString());
    }

    /** The contact of this name (any case), or null. */
    public Contact findContact(String name) {
        return name == null ? null : contacts.get(name.trim().toLowerCase());
    }


    /** Whether the SIP server is a private address (this machine or a LAN), which the provider's WebRTC gateway can't reach. */
    public boolean isPrivateServer() {
        String host = WebPhone.hostOf(sipServer());
        try {
            if (!host.equalsIgnoreCase("localhost") && !host.matches("[0-9.]+")) return false;
            java.net.InetAddress address = java.net.InetAddress.getByName(host);
            return address.isSiteLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress();
        } catch (Throwable e) {
            logException(3, "isPrivateServer", e);
            return false;
        }
    }

    /** The SIP server: the engine's registrar, else the saved serveraddress_user (or serveraddress). */
    public String sipServer() {
        WebPhone phone = phone();
        if (phone != null && phone.server.length() > 0) return phone.server;
        String server = getParameter("serveraddress_user");
        return server.length() > 0 ? server : getParameter("serveraddress");
    }

    public int getIntSetting(int def, String key) {
        return AppCore.getInstance().getIntSetting(def, key, false);
    }

    public void setIntSetting(int value, String key) {
        AppCore.getInstance().saveSetting(key, Integer.toString(value));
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

    /** Whether a call's audio runs (callCount, kept by WebPhone's call audio). */
    public boolean isInCall() {
        return callCount > 0;
    }

    /** Engine parameters set through WebPhone.setParameter (names in lower case). */
    public Map<String, String> parameters = new ConcurrentHashMap<String, String>();
    /** Registration: 0 not registered, 1 registering, 2 registered, 3 failed (with the server's code and reason). */
    public int regState = 0;
    public int regFailCode = 0;
    public String regFailReason = "";

    /** A parameter set on the engine, else the app's saved setting of that name ("" when neither). */
    public String getParameter(String name) {
        String value = parameters.get(name.toLowerCase());
        return value != null ? value : AppCore.getInstance().getSetting(name, false);
    }

    /**
     * Turns a notification line "TYPE,line,..." into its SIPNotification subclass, the type read from the first
     * field by the words of getNotificationTypeText, and hands it to every listener (its onXxx, then onAll),
     * MEDIA to the media listener. null for an empty line.
     */
    public SIPNotification parseNotification(String text) {
        if (text == null || text.trim().length() == 0) return null;
        String[] fields = text.trim().split(",", 3);
        int type = notificationType(fields[0]);
        SIPNotification notification = newNotification(type);
        notification.common = this;
        notification.notification_string = text.trim();
        notification.notification_type = type;
        notification.line = fields.length > 1 ? AppCore.toInt(fields[1], -1) : -1;
        if (type == SIPNotification.NOTIFICATION_MEDIA && mediaListener != null) mediaListener.onMedia((MediaNotification) notification);
        if (notificationListeners != null) {
            for (SIPNotificationListener listener : new ArrayList<SIPNotificationListener>(notificationListeners)) {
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

    /** The NOTIFICATION_* constant of a type word (a text of getNotificationTypeText), NOTIFICATION_INVALID for other words. */
    public int notificationType(String word) {
        SIPNotification probe = new SIPNotification(this);
        for (int type = SIPNotification.NOTIFICATION_STATUS; type <= SIPNotification.NOTIFICATION_AI; type++) {
            probe.notification_type = type;
            if (probe.getNotificationTypeText().equalsIgnoreCase(word.trim())) return type;
        }
        return SIPNotification.NOTIFICATION_INVALID;
    }

    private static SIPNotification newNotification(int type) {
        switch (type) {
            case SIPNotification.NOTIFICATION_STATUS: return new StatusNotification();
            case SIPNotification.NOTIFICATION_CDR: return new CDRNotification();
            case SIPNotification.NOTIFICATION_LOG: return new LogNotification();
            case SIPNotification.NOTIFICATION_EVENT: return new EventNotification();
            case SIPNotification.NOTIFICATION_POPUP: return new PopupNotification();
            case SIPNotification.NOTIFICATION_LINE: return new LineNotification();
            case SIPNotification.NOTIFICATION_REGISTER: return new RegisterNotification();
            case SIPNotification.NOTIFICATION_PRESENCE: return new PresenceNotification();
            case SIPNotification.NOTIFICATION_BLF: return new BLFNotification();
            case SIPNotification.NOTIFICATION_DTMF: return new DTMFNotification();
            case SIPNotification.NOTIFICATION_INFO: return new InfoNotification();
            case SIPNotification.NOTIFICATION_USSD: return new USSDNotification();
            case SIPNotification.NOTIFICATION_CHAT: return new ChatNotification();
            case SIPNotification.NOTIFICATION_CHATREPORT: return new ChatReportNotification();
            case SIPNotification.NOTIFICATION_CHATCOMPOSING: return new ChatComposingNotification();
            case SIPNotification.NOTIFICATION_START: return new StartNotification();
            case SIPNotification.NOTIFICATION_STOP: return new StopNotification();
            case SIPNotification.NOTIFICATION_SHOULDRESET: return new ShouldResetNotification();
            case SIPNotification.NOTIFICATION_GROUP: return new GroupNotification();
            case SIPNotification.NOTIFICATION_VREC: return new VrecNotification();
            case SIPNotification.NOTIFICATION_PLAYREADY: return new PlayReadyNotification();
            case SIPNotification.NOTIFICATION_SIP: return new SIPMessageNotification();
            case SIPNotification.NOTIFICATION_BLOCK: return new BlockNotification();
            case SIPNotification.NOTIFICATION_VAD: return new VADNotification();
            case SIPNotification.NOTIFICATION_RTPE: return new RTPENotification();
            case SIPNotification.NOTIFICATION_RTPT: return new RTPTNotification();
            case SIPNotification.NOTIFICATION_RTPSTAT: return new RTPStatNotification();
            case SIPNotification.NOTIFICATION_CREDIT: return new CreditNotification();
            case SIPNotification.NOTIFICATION_RATING: return new RatingNotification();
            case SIPNotification.NOTIFICATION_MWI: return new MWINotification();
            case SIPNotification.NOTIFICATION_SERVERCONTACTS: return new ServerContactsNotification();
            case SIPNotification.NOTIFICATION_NEWUSER: return new NewContactNotification();
            case SIPNotification.NOTIFICATION_ANSWER: return new AnswerNotification();
            case SIPNotification.NOTIFICATION_SRS: return new SRSNotification();
            case SIPNotification.NOTIFICATION_VIDEO: return new VideoNotification();
            case SIPNotification.NOTIFICATION_LICKEY: return new LicKeyNotification();
            case SIPNotification.NOTIFICATION_APIRESULT: return new APIResultNotification();
            case SIPNotification.NOTIFICATION_ACCOUNT: return new AccountNotification();
            case SIPNotification.NOTIFICATION_AI: return new AINotification();
            case SIPNotification.NOTIFICATION_MEDIA: return new MediaNotification();
            default: return new SIPNotification();
        }
    }

    private static void deliver(SIPNotificationListener listener, SIPNotification notification) {
        switch (notification.notification_type) {
            case SIPNotification.NOTIFICATION_STATUS: listener.onStatus((StatusNotification) notification); break;
            case SIPNotification.NOTIFICATION_CDR: listener.onCDR((CDRNotification) notification); break;
            case SIPNotification.NOTIFICATION_LOG: listener.onLog((LogNotification) notification); break;
            case SIPNotification.NOTIFICATION_EVENT: listener.onEvent((EventNotification) notification); break;
            case SIPNotification.NOTIFICATION_POPUP: listener.onPopup((PopupNotification) notification); break;
            case SIPNotification.NOTIFICATION_LINE: listener.onLine((LineNotification) notification); break;
            case SIPNotification.NOTIFICATION_REGISTER: listener.onRegister((RegisterNotification) notification); break;
            case SIPNotification.NOTIFICATION_PRESENCE: listener.onPresence((PresenceNotification) notification); break;
            case SIPNotification.NOTIFICATION_BLF: listener.onBLF((BLFNotification) notification); break;
            case SIPNotification.NOTIFICATION_DTMF: listener.onDTMF((DTMFNotification) notification); break;
            case SIPNotification.NOTIFICATION_INFO: listener.onINFO((InfoNotification) notification); break;
            case SIPNotification.NOTIFICATION_USSD: listener.onUSSD((USSDNotification) notification); break;
            case SIPNotification.NOTIFICATION_CHAT: listener.onChat((ChatNotification) notification); break;
            case SIPNotification.NOTIFICATION_CHATREPORT: listener.onChatReport((ChatReportNotification) notification); break;
            case SIPNotification.NOTIFICATION_CHATCOMPOSING: listener.onChatComposing((ChatComposingNotification) notification); break;
            case SIPNotification.NOTIFICATION_START: listener.onStart((StartNotification) notification); break;
            case SIPNotification.NOTIFICATION_STOP: listener.onStop((StopNotification) notification); break;
            case SIPNotification.NOTIFICATION_SHOULDRESET: listener.onShouldReset((ShouldResetNotification) notification); break;
            case SIPNotification.NOTIFICATION_GROUP: listener.onGroup((GroupNotification) notification); break;
            case SIPNotification.NOTIFICATION_VREC: listener.onVrec((VrecNotification) notification); break;
            case SIPNotification.NOTIFICATION_PLAYREADY: listener.onPlayReady((PlayReadyNotification) notification); break;
            case SIPNotification.NOTIFICATION_SIP: listener.onSIP((SIPMessageNotification) notification); break;
            case SIPNotification.NOTIFICATION_BLOCK: listener.onBlock((BlockNotification) notification); break;
            case SIPNotification.NOTIFICATION_VAD: listener.onVAD((VADNotification) notification); break;
            case SIPNotification.NOTIFICATION_RTPE: listener.onRTPE((RTPENotification) notification); break;
            case SIPNotification.NOTIFICATION_RTPT: listener.onRTPT((RTPTNotification) notification); break;
            case SIPNotification.NOTIFICATION_RTPSTAT: listener.onRTPStat((RTPStatNotification) notification); break;
            case SIPNotification.NOTIFICATION_CREDIT: listener.onCredit((CreditNotification) notification); break;
            case SIPNotification.NOTIFICATION_RATING: listener.onRating((RatingNotification) notification); break;
            case SIPNotification.NOTIFICATION_MWI: listener.onMWI((MWINotification) notification); break;
            case SIPNotification.NOTIFICATION_SERVERCONTACTS: listener.onServerContacts((ServerContactsNotification) notification); break;
            case SIPNotification.NOTIFICATION_NEWUSER: listener.onNewContact((NewContactNotification) notification); break;
            case SIPNotification.NOTIFICATION_ANSWER: listener.onAnswer((AnswerNotification) notification); break;
            case SIPNotification.NOTIFICATION_SRS: listener.onSRS((SRSNotification) notification); break;
            case SIPNotification.NOTIFICATION_VIDEO: listener.onVideo((VideoNotification) notification); break;
            case SIPNotification.NOTIFICATION_LICKEY: listener.onLicKey((LicKeyNotification) notification); break;
            case SIPNotification.NOTIFICATION_APIRESULT: listener.onAPIResult((APIResultNotification) notification); break;
            case SIPNotification.NOTIFICATION_ACCOUNT: listener.onAccount((AccountNotification) notification); break;
            case SIPNotification.NOTIFICATION_AI: listener.onAI((AINotification) notification); break;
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
        Context ctx = AppCore.getInstance().context;
        if (ctx != null) ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().clear().apply();
    }

    public void applyLogLevel() {
        AppCore.logLevel = logLevel;
    }
}
