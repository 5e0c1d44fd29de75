package shared.voip;

/**
 * The VoIP engine behind SipStack: a SIP user agent with one Endpoint per line.
 */
public class WebPhone {
    // members: dialer, call log, tab host
    // members: contacts
    // members: accounts
    // members: sign-up
    // members: sipstack, audio helpers
    /** The last stop level asked for (PreStop raises it to at least 1). */
    public static int stopLevel = 0;
    public android.content.Context context = null;
    public com.lanmelio.mizudroid.sipstack.SipStack sipStack = null;
    public String licenseKey = "";
    public int audioMode = -1;
    /** Settings, state, log and notifications of this engine. */
    public com.lanmelio.mizudroid.sipstack.SipSettings common = null;
    public EndpointManager endpoints = null;
    public int stackState = 0;
    public int currentLine = -1;
    public boolean videoRtpSending = false;
    public boolean videoRtpFailed = false;
    /** Credentials: the stored ones, and the pending ones of API_SetCredentials(server,user,pwd). */
    public String password = "";
    public String passwordHash = "";
    public String pendingServer = "";
    public String pendingUsername = "";
    public String pendingPassword = "";
    public boolean credentialsChanged = false;
    public android.media.MediaPlayer mediaPlayer = null;

    public WebPhone(android.content.Context context, com.lanmelio.mizudroid.sipstack.SipStack sipStack) {
        this.context = context;
        this.sipStack = sipStack;
    }

    public WebPhone(android.content.Context context, com.lanmelio.mizudroid.sipstack.SipStack sipStack, String licenseKey) {
        this.context = context;
        this.sipStack = sipStack;
        this.licenseKey = licenseKey;
    }

    public WebPhone(android.content.Context context, com.lanmelio.mizudroid.sipstack.SipStack sipStack, int audioMode) {
        this.context = context;
        this.sipStack = sipStack;
        this.audioMode = audioMode;
    }

    public boolean accept(int line, int mode, int reason, int video, int audio) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void acceptVideo() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean addAccount(String profile) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean addAccountEx(String profile, String displayname, String server, String user, String a1hash, String outbound, int srport, long mexpire, int emptycontact) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean addContact(String contact) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean addToBlacklist(String number) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean addToWhitelist(String number) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean applyCredentials() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void attach(android.content.Context context, com.lanmelio.mizudroid.sipstack.SipStack sipStack) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean call(int line, String destination, int calltype, int mode, int media, String uui) {
        throw new UnsupportedOperationException("not written yet");
    }

    public int callIdToLine(String callid) {
        throw new UnsupportedOperationException("not written yet");
    }

    public int canShowLicKeyUserInput() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean capabilityRequest(String destination, String param) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean checkBlf(String users) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void checkConnection() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean checkPresence(String users) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean checkVoicemail(int line) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean clearCredentials() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean clearRecFiles() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean conference(int line, String destination, boolean held, int verifytype) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean delAccount(String profile, boolean deleteprofile) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean delContact(String contact) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean delSettings(int level) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean deleteRecFiles() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean disableBlf(String users) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean ed137Ptt(int line, int ptt, int priority, Object reserved) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean forward(int line, String destination) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getAccount(String profile, boolean getuserpart) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getAccountForLine(int line, boolean full, int returnprofile) {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getAccountRegState(String server, String user, String authuser, String profile, boolean strict) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getAccountRegStateString(String server, String user, String authuser, String profile, boolean strict) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getAudioDevice(int io) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getCallerId(int line, int format) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getConfigHash() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getContact(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getContactName(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getContactPhone(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getContactPresence(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getContactPresenceStr(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getContactSip(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getContactSpeedDial(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getContacts() {
        throw new UnsupportedOperationException("not written yet");
    }

    public android.content.Context getContext() {
        return context;
    }

    public String getDiscReasonText(String reason) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getEndpointDetails(int line) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getGlobalStatus() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getIncomingDisplay(int line) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getLastCallDetails() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getLastRecSipMessage(String account) {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getLine() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getLineDetails(int line) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getLineParameter(int line, String parameter) {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getLineStatus(int line) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getLineStatusText(int line) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getLogPath() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getMac() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getMainAccount(boolean full, int type) {
        throw new UnsupportedOperationException("not written yet");
    }

    public byte[] getMedia(int type) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getMySipUri(boolean returnempty) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getNotifications(boolean all) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getPresenceStatus() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getProfileStatusText(String status) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getSdpField(int line, String field) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getSipHeader(int line, String header) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getSipMessage(int line, int direction, int type) {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getState(int line, int mode) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getStatus(int line) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getStatusEx(int line, int format) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getUsername() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getVersion() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getVideoContainer() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getVideoRtpAddress() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getVolume(int io, int usedefault) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean hangup(int line, String reason) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean hasPendingAccept() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean hold(int line, boolean hold) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean holdChange(int line) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String httpGet(String url) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean httpKeepAlive() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean httpPost(String urlandparams, String body) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String httpRequest(String messagereplyraw, String identification) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean httpRequestAsync(String messagereplyraw, String identification) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean ignore(int line) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean info(int line, String data) {
        throw new UnsupportedOperationException("not written yet");
    }

    public int isEncrypted() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int isInCall() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isIncomingVideo() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int isMuted(int line, boolean strict) {
        throw new UnsupportedOperationException("not written yet");
    }

    public int isOnHold(int line, boolean strict) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String lineToCallId(int line) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String listAccounts(int type, String filter, boolean full, String separator) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String loadFile(String filename) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean loadFileRemote(String filename) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String loadFileRemoteSync(String filename) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void mightStop() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean mute(int line, boolean mute, int mode) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean natKeepAlive(String messagereplyraw) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean needRatingRequest() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean newUser(String parameters) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String nextCallId(String callid) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean numExists() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean playBuffer(boolean start, byte[] buff, int len, boolean loop, String filename, int fsampl, int line) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean playFile(String filename, boolean start) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean playSound(int action, String filename) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean playSoundEx(int action, String filename, int mode, boolean async, boolean loop, boolean stream, int line, String reserved, boolean reserved2) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String pollNotifications() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void postEvent(int level, String text) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean pushContactList(String list) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void record(int line) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean register(String server, String user, String authuser, String password, String outbound, boolean forcesync) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean registerDefault() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean registerEx(String server) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean reject(int line, String reason) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean rejectEx(int line, String reason) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean restart() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean rtpHeaderExtension(int line, int id, String value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String rtpStat(int line) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean saveFile(String data, String filename) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean saveFileRemote(String filename, String data) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void saveSettings(int mode) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean sendAI(int line, String ai, boolean nolog) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean sendChat(int line, String destination, String from, String message, int smsserverid) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean sendChatIsComposing(int line, String destination) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean sendDtmf(int line, String digits) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean sendSipMessage(int line, String destination, String mimetype, String data, String extra) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean sendSms(int line, String destination, String from, String content, int smsserverid) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean sendUssd(int line, String destination, String content) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean setAI(int line, int isincoming, String ai) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean setAccount(String profile) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean setAccountEx(String profile, String displayname, String server, String user, String a1hash, String outbound, int srport, long mexpire, int emptycontact) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean setAudioDevice(int io, String device, int category) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean setBlacklist(String numbers) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean setContact(String full, String separator) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean setContactName(String name, String data) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean setContactPhone(String name, String data) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean setContactSip(String name, String data) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean setContactSpeedDial(String name, String data) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean setContacts(String contacts) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean setCredentials(String server, String username, String password, String outbound, String a1HashOrStun) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean setCredentialsMd5(String profile, String hashedusernumber, String username, String a1hash) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean setLine(int line) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean setLineEx(String line) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean setLineParameter(int line, String parameter, String value, int usedefault) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean setMainAccount(String profile) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean setParameter(String parameter, String value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean setParameters(String parameters) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean setPresenceStatus(String status) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean setPushNotifications(int api, String xref, String smsserverid, String smsdomain, int pushtype) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean setSdpField(int line, String field, int value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean setSipHeader(int type, String headerline) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean setSpeakerMode(boolean on) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean setSsid(String ssid) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setStackState(int state, int reason) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean setUui(int line, String uui, int custom) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean setVolume(int io, int volume, int usedefault) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean setWhitelist(String numbers) {
        throw new UnsupportedOperationException("not written yet");
    }

    public int shouldReset() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean shouldResetBeforeCall() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void start(boolean reserved) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean startStack() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean streamSoundBuffer(int mode, int line, byte[] buff, int len, int waitms, boolean reserved) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean test() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String testEcho(String destination) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean transfer(int line, String destination, String replaces, int mode) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean unregister(int sendtaskcmd, int noregistration, int line, String server, String expiresHeader) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean unsubscribe() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean uploadRecFiles() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String vad(int mode) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String vadEx(boolean full) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean voiceRecord(int action, int mode, String filename, int line) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean waitFor(int ms) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void processJsEvent(String message) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Network state read and set by app.audio.vad.InternetCheckThread. */
    public long lastActivityTime = 0L;
    public boolean connectivityCheckEnabled = false;
    public boolean pauseRecheck = false;
    public boolean randomizeDelays = false;
    public boolean isTerminating = false;
    public int networkChangeState = 0;
    public boolean wakeUpRequested = false;
    /** The last trace step a worker thread passed (traceStep). */
    public String lastTraceStep = "";

    public void onThreadStarted(String name) {
        Thread.currentThread().setName(name);
    }

    public void traceStep(String step) {
        lastTraceStep = step;
    }

    public int randomInRange(int min, int max) {
        return min + new java.util.Random().nextInt(max - min + 1);
    }

    public boolean checkConnectivity(boolean first) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isBusy() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isNetworkActive() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int detectNetworkState(boolean force, boolean recheck) {
        throw new UnsupportedOperationException("not written yet");
    }
}
