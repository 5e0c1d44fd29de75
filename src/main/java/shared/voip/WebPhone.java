package shared.voip;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import com.lanmelio.mizudroid.sipstack.SIPNotification;
import com.lanmelio.mizudroid.sipstack.PermissionsActivity;
import com.lanmelio.mizudroid.sipstack.SipSettings;
import com.lanmelio.mizudroid.sipstack.SipStack;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import app.audio.vad.AudioFocusController;
import app.audio.vad.BluetoothPermissionHandler;
import app.audio.vad.InternetCheckThread;
import app.audio.vad.KeyguardExitCallback;
import app.audio.vad.TrustAllManager;
import app.audio.vad.VoiceActivityDetector;
import lib.core.FtpUploader;
import lib.accounts.AccountManager;
import lib.core.AppCore;
import shared.permission.PermissionCheck;
import lib.sip.SipAccount;
import pcm.AudioSamples;

/**
 * The VoIP engine behind SipStack: a SIP user agent with one Endpoint per line.
 */
public class WebPhone {
    /** The last stop level asked for (PreStop raises it to at least 1). */
    public static int stopLevel = 0;
    public Context context = null;
    public SipStack sipStack = null;
    public String licenseKey = "";
    public int audioMode = -1;
    /** Settings, state, log and notifications of this engine. */
    public SipSettings common = null;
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
    public MediaPlayer mediaPlayer = null;
    /** The ring of a call ringing here (ring). */
    public ToneGenerator ringer = null;
    /** Audio: the microphone's gain in percent, the speaker's player thread, the sound queued into each call line (looped
     * when in injectLoop), the running recordings by line and the ones made so far, the VADs of the microphone and the peer,
     * the audio focus during calls and the peer's audio kept for getMedia. */
    public int inputVolume = 100;
    public volatile Thread player = null;
    public final Map<Integer, ByteArrayOutputStream> injected = new HashMap<Integer, ByteArrayOutputStream>();
    public final Map<Integer, byte[]> injectLoop = new HashMap<Integer, byte[]>();
    public final Map<Integer, Recording> recordings = new HashMap<Integer, Recording>();
    public final List<String> recFiles = new ArrayList<String>();
    public VoiceActivityDetector vadOut = null;
    public VoiceActivityDetector vadIn = null;
    public AudioFocusController audioFocus = null;
    public final ByteArrayOutputStream media = new ByteArrayOutputStream();

    public WebPhone(Context context, SipStack sipStack) {
        this.context = context;
        this.sipStack = sipStack;
    }

    public WebPhone(Context context, SipStack sipStack, String licenseKey) {
        this.context = context;
        this.sipStack = sipStack;
        this.licenseKey = licenseKey;
    }

    public WebPhone(Context context, SipStack sipStack, int audioMode) {
        this.context = context;
        this.sipStack = sipStack;
        this.audioMode = audioMode;
    }

    /** Answers the line's incoming call (the ringing one for a line below 1): 200 OK with our SDP, then its audio. */
    public boolean accept(int line, int mode, int reason, int video, int audio) {
        final Endpoint ep = line > 0 ? endpoints.getEndpoint(line, true) : endpoints.getIncomingEndpoint();
        if (ep == null || ep.state != Endpoint.INCOMING) {
            postEvent(2, "ERROR,No incoming call on line " + line);
            return false;
        }
        checkCallPermissions(video > 0);
        // answered on a locked screen: ask to leave the keyguard
        KeyguardManager keyguard = context == null ? null : (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguard != null && keyguard.isKeyguardLocked()) keyguard.exitKeyguardSecurely(new KeyguardExitCallback());
        ep.acceptPending = true;
        engineThread.execute(() -> {
            try {
                ep.acceptPending = false;
                if (ep.state != Endpoint.INCOMING) return;
                answer(ep);
            } catch (Throwable e) {
                common.logException(2, "WebPhone accept", e);
            }
        });
        return true;
    }

    /** Answers the call ringing here that offers video; this engine's media is audio (a call's video is the WebRTC page's, GVideo). */
    public void acceptVideo() {
        accept(-1, -1, 0, 1, -2);
    }

    /** Places a call to a number or SIP URI on the line given (a free one for a line below 1): INVITE with our SDP, digest auth on 401/407. */
    public boolean call(int line, String destination, int calltype, int mode, int media, String uui) {
        if (engineThread == null || engineThread.isShutdown() || destination == null || destination.trim().length() == 0) {
            postEvent(1, "ERROR,Cannot call " + destination);
            return false;
        }
        final Endpoint ep = endpoints.create(line, false);
        if (ep == null) {
            postEvent(1, "ERROR,Line " + line + " is busy");
            return false;
        }
        // a Replaces header in the URI (a REFER's Refer-To in an attended transfer) goes into the INVITE (RFC 3891)
        Matcher replaces = Pattern.compile("[?&]Replaces=([^&]*)").matcher(destination);
        if (replaces.find()) ep.replaces = Uri.decode(replaces.group(1));
        ep.remoteUri = toSipUri(destination.trim().split("\\?")[0]);
        ep.remoteTarget = ep.remoteUri;
        ep.callId = randomId() + "@" + localAddress;
        ep.localTag = randomId();
        if (uui != null && uui.length() > 0) ep.uui = uui;
        setLine(ep.line);
        setState(ep, Endpoint.CALLING);
        checkCallPermissions(false);
        engineThread.execute(() -> sendInvite(ep, null));
        return true;
    }

    public int callIdToLine(String callid) {
        for (Endpoint ep : endpoints.endpoints) if (ep.callId.equals(callid)) return ep.line;
        return -1;
    }

    /** 0: no licence key entry is offered, as no key can pass the licence check. */
    public int canShowLicKeyUserInput() {
        return 0;
    }

    /**
     * Sends an OPTIONS to destination (the registrar when empty), param as its Accept header; the answer comes as
     * APIRESULT,-1,capabilityrequest,destination,code reason,Allow.
     */
    public boolean capabilityRequest(final String destination, String param) {
        return options(destination, param, new ResponseHandler() {
            public void onResponse(SipMessage response) {
                addNotification("APIRESULT,-1,capabilityrequest," + destination + "," + response.getCode() + " " + response.getReason() + "," + response.getHeader("Allow"));
            }
        });
    }

    /** Watches the call state (busy lamp) of the users: SUBSCRIBE dialog; each NOTIFY gives a BLF notification. */
    public boolean checkBlf(String users) {
        return subscribe("dialog", users, 3600);
    }

    /** Asks the network watch (InternetCheckThread) to check the network now. */
    public void checkConnection() {
        networkChangeState = 1;
        wakeUpRequested = true;
    }

    /** Watches the presence of the users (separated by commas, semicolons or spaces); each NOTIFY gives a PRESENCE notification. */
    public boolean checkPresence(String users) {
        return subscribe("presence", users, 3600);
    }

    /** SUBSCRIBEs message-summary for the user's own mailbox (RFC 3842); each NOTIFY gives an MWI notification. */
    public boolean checkVoicemail(int line) {
        return subscribe("message-summary", username, 3600);
    }

    /** Forgets the recordings made so far (uploadRecFiles sends no more of them); the files stay. */
    public boolean clearRecFiles() {
        synchronized (recFiles) {
            recFiles.clear();
        }
        return true;
    }

    /** Joins the line's call and a call to destination (placed now unless empty) in a conference, mixed here: each hears the others. */
    public boolean conference(int line, String destination, boolean held, int verifytype) {
        if (endpoints.getEndpoint(line, false) == null) {
            postEvent(2, "ERROR,No call for a conference on line " + line);
            return false;
        }
        if (destination != null && destination.trim().length() > 0 && !call(-1, destination, -1, 2, 2, "")) return false;
        for (Endpoint ep : endpoints.endpoints) {
            ep.conference = true;
            if (ep.onHold) hold(ep.line, false);
        }
        return true;
    }

    /** Deletes every call recording in the recordings folder. */
    public boolean deleteRecFiles() {
        File[] files = new File(common.filePath(REC_FOLDER)).listFiles();
        for (int i = 0; files != null && i < files.length; i++) files[i].delete();
        clearRecFiles();
        common.lastRecFileName = "";
        return true;
    }

    public boolean disableBlf(String users) {
        return subscribe("dialog", users, 0);
    }

    /**
     * ED-137 push-to-talk on the line's outgoing RTP: ptt 0 releases, else priority 1-4 gives the PTT type (normal,
     * coupling, priority, emergency; normal otherwise). The type goes in the top 3 bits of the 32-bit ED-137 word,
     * carried as the RTP header extension ED137_EXTENSION_ID; reported as EVENT,ptt.
     */
    public boolean ed137Ptt(int line, int ptt, int priority, Object reserved) {
        Endpoint ep = endpoints.getEndpoint(line, false);
        if (ep == null) return false;
        int type = ptt <= 0 ? 0 : priority >= 1 && priority <= 4 ? priority : 1;
        ep.extensionValue = new byte[] {(byte) (type << 5), 0, 0, 0};
        ep.extensionId = ED137_EXTENSION_ID;
        postEvent(3, "EVENT,ptt " + type + " on line " + ep.line);
        return true;
    }

    /** Forwards the line's ringing incoming call to destination (302 Moved Temporarily). */
    public boolean forward(int line, final String destination) {
        final Endpoint ep = line > 0 ? endpoints.getEndpoint(line, true) : endpoints.getIncomingEndpoint();
        if (ep == null || ep.state != Endpoint.INCOMING || destination == null || destination.trim().length() == 0) {
            postEvent(2, "ERROR,No incoming call to forward on line " + line);
            return false;
        }
        engineThread.execute(() -> {
            try {
                answerInvite(ep, 302, "Moved Temporarily", toSipUri(destination.trim()));
                endCall(ep, "Forwarded");
            } catch (Throwable e) {
                common.logException(2, "WebPhone forward", e);
            }
        });
        return true;
    }

    /** The device the call audio uses: bluetooth, speaker or earpiece (input and output go together). */
    public String getAudioDevice(int io) {
        return common.audioRoute >= 8 ? "bluetooth" : common.speakerMode > 1 ? "speaker" : "earpiece";
    }

    /** The peer of the line's call: format 6 its number, 7 its display name, others the display name or, without one, the number. */
    public String getCallerId(int line, int format) {
        Endpoint ep = endpoints.getEndpoint(line, false);
        if (ep == null) return "";
        if (format == 6 || (format != 7 && ep.peerDisplay.length() == 0)) return ep.getPeer(false);
        return ep.peerDisplay;
    }

    /** MD5 of the account and the engine parameters, so that a changed configuration gives another hash. */
    public String getConfigHash() {
        return md5(server + "," + username + "," + outbound + "," + new TreeMap<String, String>(common.parameters));
    }

    public Context getContext() {
        return context;
    }

    /** The text of a disconnect reason given by its SIP code ("404" or "404 Not Found"); other reasons as they are. */
    public String getDiscReasonText(String reason) {
        for (String text : REASONS) if (reason.trim().startsWith(text.substring(0, 3))) return text.substring(4);
        return reason;
    }

    /** The line's call as comma-separated fields, in the order EndpointDetails reads them; "" when the line has no call. */
    public String getEndpointDetails(int line) {
        Endpoint ep = endpoints.getEndpoint(line, false);
        if (ep == null) return "";
        return ep.line + "," + ep.state + "," + ep.getStatusText() + "," + ep.getPeer(false) + "," + ep.peerDisplay.replace(',', ' ') + "," + (ep.incoming ? 1 : 0)
                + "," + ep.callId + "," + common.getCodecName(ep.payload) + "," + (ep.rtpSocket == null ? 0 : ep.rtpSocket.getLocalPort()) + "," + ep.rtpPeer
                + "," + (ep.muted ? 1 : 0) + "," + (ep.onHold ? 1 : 0) + "," + (ep.conference ? 1 : 0) + "," + ep.getDuration() + "," + ep.peerUserAgent.replace(',', ' ');
    }

    /** The current line's call status, or without a call the registration's. */
    public String getGlobalStatus() {
        Endpoint ep = endpoints == null ? null : endpoints.getEndpoint(-1, false);
        if (ep != null) return ep.getStatusText();
        return new String[]{"Not registered", "Registering...", "Registered", "Register failed"}[common.regState];
    }

    /** The caller of the line's ringing call: "display name (number)", or the number. */
    public String getIncomingDisplay(int line) {
        Endpoint ep = line > 0 ? endpoints.getEndpoint(line, true) : endpoints.getIncomingEndpoint();
        if (ep == null || !ep.incoming) return "";
        return ep.peerDisplay.length() > 0 ? ep.peerDisplay + " (" + ep.getPeer(false) + ")" : ep.getPeer(false);
    }

    /** The CDR notification of the last finished call; "" before the first. */
    public String getLastCallDetails() {
        return lastCallDetails;
    }

    /** The last SIP message received (one account: the account is not needed to find it). */
    public String getLastRecSipMessage(String account) {
        return lastReceived == null ? "" : lastReceived.toString();
    }

    public int getLine() {
        return currentLine;
    }

    /** "Line n: status peer (duration s)"; "" when the line has no call. */
    public String getLineDetails(int line) {
        Endpoint ep = endpoints.getEndpoint(line, false);
        if (ep == null) return "";
        return "Line " + ep.line + ": " + ep.getStatusText() + " " + ep.getPeer(false) + " (" + ep.getDuration() + " s)";
    }

    /** A parameter of the line's call, else the engine's. */
    public String getLineParameter(int line, String parameter) {
        Endpoint ep = endpoints.getEndpoint(line, true);
        String value = ep == null ? null : ep.parameters.get(parameter.toLowerCase());
        return value != null ? value : common.getParameter(parameter);
    }

    /** The line's call state (Endpoint.CALLING ... FINISHED), 0 when the line is free. */
    public int getLineStatus(int line) {
        Endpoint ep = endpoints.getEndpoint(line, true);
        return ep == null ? 0 : ep.state;
    }

    public String getLineStatusText(int line) {
        Endpoint ep = endpoints.getEndpoint(line, true);
        return ep == null ? "Idle" : ep.getStatusText();
    }

    /** The log file that SipSettings.log appends to. */
    public String getLogPath() {
        return common.filePath(SipSettings.LOG_FILE);
    }

    /** The hardware address of the network interface in use, "" when it has none. */
    public String getMac() {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(localAddress));
            byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
            StringBuilder text = new StringBuilder();
            for (int i = 0; mac != null && i < mac.length; i++) text.append(i > 0 ? ":" : "").append(String.format("%02x", mac[i] & 0xff));
            return text.toString();
        } catch (Throwable e) {
            common.logException(3, "WebPhone getMac", e);
            return "";
        }
    }

    /** The peer's audio (type 0, 8 kHz 16-bit PCM) kept since the last call while sendMediaMode is on; null when none. */
    public byte[] getMedia(int type) {
        synchronized (media) {
            if (type != 0 || media.size() == 0) return null;
            byte[] data = media.toByteArray();
            media.reset();
            return data;
        }
    }

    /** sip:user@domain of the account; with no account "" or, unless returnempty, the local address. */
    public String getMySipUri(boolean returnempty) {
        if (username.length() > 0 && server.length() > 0) return "sip:" + username + "@" + hostOf(server);
        return returnempty ? "" : "sip:" + localAddress + ":" + localPort;
    }

    public String getPresenceStatus() {
        return presenceStatus;
    }

    /** A field of the peer's SDP: "m" gives its m= line's value, "ptime" (or "a=ptime") its a=ptime: value, a flag attribute ("sendonly") its name; "" when absent. */
    public String getSdpField(int line, String field) {
        Endpoint ep = endpoints.getEndpoint(line, false);
        if (ep == null) return "";
        String name = field.startsWith("a=") ? field.substring(2) : field;
        for (String sdp : ep.remoteSdp.split("\r?\n")) {
            if (sdp.startsWith(field + "=")) return sdp.substring(field.length() + 1);
            if (sdp.startsWith("a=" + name + ":")) return sdp.substring(name.length() + 3);
            if (sdp.trim().equals("a=" + name)) return name;
        }
        return "";
    }

    /** A header of the last SIP message received in the line's call, or without a call the last one received. */
    public String getSipHeader(int line, String header) {
        Endpoint ep = endpoints == null ? null : endpoints.getEndpoint(line, false);
        SipMessage msg = ep != null && ep.lastReceived != null ? ep.lastReceived : lastReceived;
        return msg == null ? "" : msg.getHeader(header);
    }

    /** The line's last SIP message sent (direction 0) or received (1); type 1 gives the call's INVITE. */
    public String getSipMessage(int line, int direction, int type) {
        Endpoint ep = endpoints.getEndpoint(line, false);
        if (ep == null) return "";
        SipMessage msg = type == 1 ? (ep.incoming == (direction == 1) ? ep.invite : null) : direction == 0 ? ep.lastSent : ep.lastReceived;
        return msg == null ? "" : msg.toString();
    }

    public int getState(int line, int mode) {
        Endpoint ep = endpoints == null ? null : endpoints.getEndpoint(line, false);
        return ep == null ? 0 : ep.state;
    }

    /** The status text of the line's call, or without one the global status. */
    public String getStatus(int line) {
        Endpoint ep = endpoints.getEndpoint(line, false);
        return ep == null ? getGlobalStatus() : ep.getStatusText();
    }

    /** format 1: the line's last STATUS notification line; others: getStatus. */
    public String getStatusEx(int line, int format) {
        Endpoint ep = endpoints.getEndpoint(line, false);
        return format == 1 && ep != null ? statusLine(ep) : getStatus(line);
    }

    public String getVersion() {
        return VERSION;
    }

    /** The transport of the video call's video (its peer's m=video line, e.g. RTP/AVP), "" when none. */
    public String getVideoContainer() {
        Endpoint ep = videoEndpoint();
        return ep == null ? "" : ep.videoField(2);
    }

    /** host:port where the peer of the video call takes video RTP, "" when none. */
    public String getVideoRtpAddress() {
        Endpoint ep = videoEndpoint();
        return ep == null || ep.rtpPeer == null ? "" : ep.rtpPeer.getHostString() + ":" + ep.getVideoPort();
    }

    /** The video call: the settings' video endpoint while it lasts, else the first answered call, when its peer offers video. */
    public Endpoint videoEndpoint() {
        Endpoint ep = common.getVideoEndpoint();
        if (ep == null || ep.state >= Endpoint.FINISHED) ep = endpoints.findEndpoint(-1, 1, null);
        return ep != null && ep.getVideoPort() > 0 ? ep : null;
    }

    /** The volume in percent: io 0 the microphone's gain, 1 the call's output stream, 2 the ringer. */
    public int getVolume(int io, int usedefault) {
        if (io == 0) return inputVolume;
        AudioManager audio = audioManager();
        int stream = io == 2 ? AudioManager.STREAM_RING : AudioManager.STREAM_VOICE_CALL;
        return Math.round(audio.getStreamVolume(stream) * 100f / audio.getStreamMaxVolume(stream));
    }

    /** Ends the line's call: CANCEL while it rings out, 603 Decline while it rings here, BYE once answered. */
    public boolean hangup(int line, final String reason) {
        final Endpoint ep = endpoints.getEndpoint(line, false);
        if (ep == null) {
            postEvent(2, "ERROR,No call on line " + line);
            return false;
        }
        engineThread.execute(() -> hangupNow(ep, reason));
        return true;
    }

    /** True while an accepted call waits for its 200 OK to be sent. */
    public boolean hasPendingAccept() {
        for (Endpoint ep : endpoints.endpoints) if (ep.acceptPending) return true;
        return false;
    }

    /** Holds (re-INVITE a=sendonly) or resumes (a=sendrecv) the line's call. */
    public boolean hold(int line, boolean hold) {
        final Endpoint ep = endpoints.getEndpoint(line, false);
        if (ep == null || ep.state < Endpoint.SPEAKING) {
            postEvent(2, "ERROR,No call to hold on line " + line);
            return false;
        }
        ep.onHold = hold;
        engineThread.execute(() -> sendInvite(ep, null));
        return true;
    }

    public boolean holdChange(int line) {
        Endpoint ep = endpoints.getEndpoint(line, false);
        return ep != null && hold(ep.line, !ep.onHold);
    }

    /** The answer's text of a GET of url, error pages included; "" when no answer came. */
    public String httpGet(String url) {
        try {
            return (String) httpSend("GET", url, null)[1];
        } catch (Throwable e) {
            common.logException(3, "WebPhone httpGet " + url, e);
            return "";
        }
    }

    /** Sends a HEAD to the last URL an HTTP helper reached, so that its connection stays open; true when it answered. */
    public boolean httpKeepAlive() {
        if (lastHttpUrl.length() < 1) return false;
        try {
            httpSend("HEAD", lastHttpUrl, null);
            return true;
        } catch (Throwable e) {
            common.logException(4, "WebPhone httpKeepAlive " + lastHttpUrl, e);
            return false;
        }
    }

    /** POSTs body (form encoded) to urlandparams; true on a 2xx answer. */
    public boolean httpPost(String urlandparams, String body) {
        try {
            int status = (Integer) httpSend("POST", urlandparams, body)[0];
            return status >= 200 && status < 300;
        } catch (Throwable e) {
            common.logException(3, "WebPhone httpPost " + urlandparams, e);
            return false;
        }
    }

    /**
     * Sends the request messagereplyraw: a URL, with a form body to POST after its first line break, else a GET.
     * Returns the answer's text, or "ERROR,..." when no answer came; identification names it in the log.
     */
    public String httpRequest(String messagereplyraw, String identification) {
        int nl = messagereplyraw.indexOf('\n');
        String url = (nl < 0 ? messagereplyraw : messagereplyraw.substring(0, nl)).trim();
        try {
            Object[] answer = httpSend(nl < 0 ? "GET" : "POST", url, nl < 0 ? null : messagereplyraw.substring(nl + 1));
            postEvent(4, "EVENT,http " + identification + " answer " + answer[0] + ": " + answer[1]);
            return (String) answer[1];
        } catch (Throwable e) {
            common.logException(3, "WebPhone httpRequest " + identification + " " + url, e);
            return "ERROR," + e;
        }
    }

    /** httpRequest on its own thread; the answer comes as the notification "APIRESULT,identification,answer". */
    public boolean httpRequestAsync(final String messagereplyraw, final String identification) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                addNotification("APIRESULT," + identification + "," + httpRequest(messagereplyraw, identification).replaceAll("[\\r\\n]+", " "));
            }
        }, "HttpRequest");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    /** The last URL an HTTP helper reached (for httpKeepAlive). */
    public String lastHttpUrl = "";

    /** One HTTP(S) request: the answer's status and text (an error page's text for 4xx and 5xx). */
    private Object[] httpSend(String method, String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection instanceof HttpsURLConnection) {
            try {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext().getSocketFactory());
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = "";
        if (in != null) {
            try (InputStream stream = in) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int n = stream.read(chunk); n >= 0; n = stream.read(chunk)) buffer.write(chunk, 0, n);
                text = buffer.toString("UTF-8");
            }
        }
        lastHttpUrl = url;
        return new Object[] {status, text};
    }

    /** Leaves the line's ringing call unanswered: it rings no more here and ends when the caller gives up. */
    public boolean ignore(int line) {
        Endpoint ep = line > 0 ? endpoints.getEndpoint(line, true) : endpoints.getIncomingEndpoint();
        if (ep == null || ep.state != Endpoint.INCOMING) return false;
        ep.ignored = true;
        addNotification(statusLine(ep));
        ring();
        return true;
    }

    /**
     * Rings while a call rings here (not ignored) and ringing is not suppressed, else stops the ring; ringState tells which.
     * API_StopRing suppresses it until ringSuppressUntil, API_Mute(-2) and API_AcceptStrict(-2) while no call rings any more.
     */
    public synchronized void ring() {
        try {
            long now = SystemClock.elapsedRealtime();
            if (common.ringSuppressUntil > 0 && now >= common.ringSuppressUntil) {
                common.ringSuppressed = false;
                common.ringSuppressUntil = 0L;
            }
            boolean incoming = endpoints != null && endpoints.getIncomingEndpoint() != null;
            if (!incoming && common.ringSuppressUntil == 0) common.ringSuppressed = false;
            if (incoming && common.ringSuppressUntil > now && isRunning()) engineThread.schedule(this::ring, common.ringSuppressUntil - now, TimeUnit.MILLISECONDS);
            if (incoming && !common.ringSuppressed && ringer == null) {
                ringer = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);
                ringer.startTone(ToneGenerator.TONE_SUP_RINGTONE, -1);
            } else if ((!incoming || common.ringSuppressed) && ringer != null) {
                ringer.stopTone();
                ringer.release();
                ringer = null;
            }
            common.ringState = ringer != null ? 1 : 0;
        } catch (Throwable e) {
            common.logException(3, "WebPhone ring", e);
        }
    }

    /** Sends SIP INFO in the line's call, each DTMF digit of data as application/dtmf-relay. */
    public boolean info(int line, final String data) {
        final Endpoint ep = endpoints.getEndpoint(line, false);
        if (ep == null || ep.state < Endpoint.SPEAKING || data == null) {
            postEvent(2, "ERROR,No call for INFO on line " + line);
            return false;
        }
        engineThread.execute(() -> {
            try {
                for (char digit : data.toCharArray()) {
                    SipMessage req = dialogRequest(ep, "INFO", ep.cseq++);
                    req.addHeader("Content-Type", "application/dtmf-relay");
                    req.body = "Signal=" + digit + "\r\nDuration=160\r\n";
                    request(req, proxy(), response -> {});
                }
            } catch (Throwable e) {
                common.logException(2, "WebPhone info", e);
            }
        });
        return true;
    }

    /** 1 when the signalling goes over TLS (transport=tls); RTP is plain. */
    public int isEncrypted() {
        return isTls() ? 1 : 0;
    }

    public int isInCall() {
        return endpoints != null && endpoints.getConnectedCallCount() > 0 ? 1 : 0;
    }

    /** True when the call ringing here offers video. */
    public boolean isIncomingVideo() {
        Endpoint ep = endpoints == null ? null : endpoints.getIncomingEndpoint();
        return ep != null && ep.getVideoPort() > 0;
    }

    public int isMuted(int line, boolean strict) {
        Endpoint ep = endpoints.getEndpoint(line, strict);
        return ep != null && ep.muted ? 1 : 0;
    }

    public int isOnHold(int line, boolean strict) {
        Endpoint ep = endpoints.getEndpoint(line, strict);
        return ep != null && ep.onHold ? 1 : 0;
    }

    public String lineToCallId(int line) {
        Endpoint ep = endpoints.getEndpoint(line, true);
        return ep == null ? "" : ep.callId;
    }

    /** The text of filename (relative to the work folder), "" when it can't be read. */
    public String loadFile(String filename) {
        try {
            return new String(Files.readAllBytes(new File(common.filePath(filename)).toPath()), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            common.logException(3, "WebPhone loadFile " + filename, e);
            return "";
        }
    }

    /** Fetches a remote file on its own thread into the local file of that name; the result comes as APIRESULT,-1,loadfileremote,filename,OK or ERROR. */
    public boolean loadFileRemote(final String filename) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                String data = fetchRemoteFile(filename);
                boolean ok = data != null && saveFile(data, filename);
                addNotification("APIRESULT,-1,loadfileremote," + filename + "," + (ok ? "OK" : "ERROR"));
            }
        }, "LoadFileRemote");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    /** The text of a remote file, "" when there is none. */
    public String loadFileRemoteSync(String filename) {
        String data = fetchRemoteFile(filename);
        return data == null ? "" : data;
    }

    /** Mutes the line's call: mode 1 the peer's audio, 2 both, others the microphone. */
    public boolean mute(int line, boolean mute, int mode) {
        Endpoint ep = endpoints.getEndpoint(line, false);
        if (ep == null) {
            postEvent(2, "ERROR,No call to mute on line " + line);
            return false;
        }
        if (mode != 1) ep.muted = mute;
        if (mode == 1 || mode == 2) ep.mutedIn = mute;
        return true;
    }

    /** Keeps the NAT binding to the registrar: "OPTIONS" sends an OPTIONS request, other text is sent as it is, "" a CRLF keep-alive. */
    public boolean natKeepAlive(String messagereplyraw) {
        if (messagereplyraw.equalsIgnoreCase("OPTIONS")) {
            return options("", "", new ResponseHandler() {
                public void onResponse(SipMessage response) {
                    postEvent(5, "EVENT,keep-alive answered " + response.getCode());
                }
            });
        }
        if (socket == null || socket.isClosed() || server.length() == 0) return false;
        try {
            byte[] data = (messagereplyraw.length() > 0 ? messagereplyraw : "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            sendBytes(data, resolve(outbound.length() > 0 ? outbound : server));
            return true;
        } catch (Throwable e) {
            common.logException(2, "WebPhone natKeepAlive", e);
            return false;
        }
    }

    /** True once: when the engine has been started 10 times ("startcount") and the app has not asked yet ("ratingasked"). */
    public boolean needRatingRequest() {
        AppCore core = AppCore.getInstance();
        if (core.getIntSetting(0, "startcount", false) < 10 || core.getSetting("ratingasked", false).length() > 0) return false;
        core.saveSetting("ratingasked", "1");
        return true;
    }

    /**
     * Signs a new user up at the provider's sign-up URL (the new_user_reg_uri setting up to its '?') with parameters
     * (username=...&password=...&email=...); the answer comes as NEWUSER,-1,answer. True when it is not an error.
     */
    public boolean newUser(String parameters) {
        String answer = httpRequest(signupUrl() + "\n" + parameters, "newuser");
        addNotification("NEWUSER,-1," + answer.replaceAll("[\\r\\n]+", " "));
        return answer.length() > 0 && !answer.startsWith("ERROR");
    }

    /** The Call-ID of the call on the next line after the one of callid ("" gives the first); "" after the last. */
    public String nextCallId(String callid) {
        int line = callid == null || callid.length() == 0 ? 0 : callIdToLine(callid);
        Endpoint next = null;
        for (Endpoint ep : endpoints.endpoints) if (ep.line > line && (next == null || ep.line < next.line)) next = ep;
        return next == null ? "" : next.callId;
    }

    /** Whether the account's user exists at the provider (its sign-up URL + /exists). */
    public boolean numExists() {
        try {
            return (Integer) httpSend("GET", signupUrl() + "/exists?username=" + URLEncoder.encode(username, "UTF-8"), null)[0] == 200;
        } catch (Throwable e) {
            common.logException(3, "WebPhone numExists", e);
            return false;
        }
    }

    private String signupUrl() {
        return common.getParameter("new_user_reg_uri").replaceFirst("^\\*", "").replaceFirst("\\?.*", "");
    }

    /**
     * Plays 16-bit mono PCM: buff (len bytes, -1 all, at fsampl Hz, 8000 when not given), else the WAV or raw file filename,
     * to the speaker (line -1) or into that call line's RTP (-2: the current line); start false stops all playing.
     */
    public boolean playBuffer(boolean start, byte[] buff, int len, boolean loop, String filename, int fsampl, int line) {
        try {
            if (!start) {
                player = null;
                synchronized (injected) {
                    injected.clear();
                    injectLoop.clear();
                }
                return true;
            }
            byte[] pcm = buff;
            if (pcm == null) {
                File file = new File(SipSettings.resolvePath(filename));
                if (!file.isFile()) {
                    postEvent(3, "WARNING,no file to play: " + filename);
                    return false;
                }
                pcm = Files.readAllBytes(file.toPath());
                len = -1;
            }
            if (len < 0 || len > pcm.length) len = pcm.length;
            int rate = fsampl > 0 ? fsampl : 8000;
            int dataStart = 0;
            // a WAV file: the rate from its fmt chunk, the samples from its data chunk
            for (int chunkAt = 12; len > 12 && new String(pcm, 0, 4, StandardCharsets.US_ASCII).equals("RIFF") && chunkAt + 8 <= len; chunkAt += 8 + le32(pcm, chunkAt + 4)) {
                String chunk = new String(pcm, chunkAt, 4, StandardCharsets.US_ASCII);
                if (chunk.equals("fmt ")) rate = le32(pcm, chunkAt + 12);
                if (chunk.equals("data")) {
                    dataStart = chunkAt + 8;
                    len = Math.min(len, dataStart + le32(pcm, chunkAt + 4));
                    break;
                }
            }
            byte[] sound = java.util.Arrays.copyOfRange(pcm, dataStart, len);
            if (line == -1) return playToSpeaker(sound, rate, loop);
            int target = line == -2 ? currentLine : line;
            if (common.callCount < 1) return false;
            byte[] call = new byte[(int) ((long) sound.length * 8000 / rate) + 2];
            int size = SipSettings.convertSampleRate(sound, 0, sound.length, call, 0, rate, 8000);
            call = java.util.Arrays.copyOf(call, size);
            synchronized (injected) {
                injectQueue(target).write(call, 0, size);
                if (loop) injectLoop.put(target, call);
            }
            return true;
        } catch (Throwable e) {
            common.logException(3, "WebPhone playBuffer", e);
            return false;
        }
    }

    /** Plays the sound on its own thread through an AudioTrack, again and again when loop, until playBuffer stops it. */
    private boolean playToSpeaker(final byte[] sound, int rate, final boolean loop) {
        final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200), AudioTrack.MODE_STREAM);
        player = new Thread("player") {
            public void run() {
                try {
                    track.play();
                    do {
                        for (int offset = 0; offset < sound.length && player == this; offset += 1600) track.write(sound, offset, Math.min(1600, sound.length - offset));
                    } while (loop && player == this);
                    track.stop();
                } catch (Throwable e) {
                    common.logException(3, "WebPhone player", e);
                }
                track.release();
                if (player == this) player = null;
            }
        };
        player.start();
        return true;
    }

    /** The queue of sound that goes into this line's call instead of the microphone's. */
    private ByteArrayOutputStream injectQueue(int line) {
        ByteArrayOutputStream queue = injected.get(line);
        if (queue == null) injected.put(line, queue = new ByteArrayOutputStream());
        return queue;
    }

    private static int le32(byte[] bytes, int at) {
        return (bytes[at] & 0xff) | (bytes[at + 1] & 0xff) << 8 | (bytes[at + 2] & 0xff) << 16 | (bytes[at + 3] & 0xff) << 24;
    }

    /** Plays a WAV file (a call recording) to the speaker; start false stops it. */
    public boolean playFile(String filename, boolean start) {
        return playBuffer(start, null, 0, false, filename, -1, -1);
    }

    /** Action 0 stops, any other plays the file to the speaker. */
    public boolean playSound(int action, String filename) {
        return playSoundEx(action, filename, 0, true, false, false, -1, "", false);
    }

    /** Action 0 stops, any other plays the file, looped when loop, into the call of line (the current one when -1) when stream, else to the speaker; not async waits till it ends. */
    public boolean playSoundEx(int action, String filename, int mode, boolean async, boolean loop, boolean stream, int line, String reserved, boolean reserved2) {
        if (action == 0) return playBuffer(false, null, 0, false, "", -1, -1);
        boolean ok = playBuffer(true, null, 0, loop, filename, -1, stream ? (line == -1 ? -2 : line) : -1);
        try {
            while (ok && !async && !stream && player != null) Thread.sleep(20);
        } catch (InterruptedException e) {
            common.logException(3, "WebPhone playSoundEx", e);
        }
        return ok;
    }

    /** Starts recording the call on line (both directions). */
    public void record(int line) {
        voiceRecord(1, 2, "", line);
    }

    /** Refuses the line's ringing call with 486 Busy Here (the reason text as its phrase when given). */
    public boolean reject(int line, String reason) {
        return refuse(line, 486, reason != null && reason.length() > 0 ? reason : "Busy Here");
    }

    /** Refuses the line's ringing call with 603 Decline. */
    public boolean rejectEx(int line, String reason) {
        return refuse(line, 603, reason != null && reason.length() > 0 ? reason : "Decline");
    }

    /** Adds a one-byte RTP header extension (RFC 8285, id 1-14, up to 16 bytes) to the line's RTP; an empty value removes it. */
    public boolean rtpHeaderExtension(int line, int id, String value) {
        Endpoint ep = endpoints.getEndpoint(line, false);
        if (ep == null || id < 1 || id > 14 || value.length() > 16) return false;
        ep.extensionId = id;
        ep.extensionValue = value.length() == 0 ? null : value.getBytes(StandardCharsets.UTF_8);
        return true;
    }

    /** "RTPSTAT,line,codec,packets sent,received,lost" of the line's call; "" when the line has no call. */
    public String rtpStat(int line) {
        Endpoint ep = endpoints.getEndpoint(line, false);
        if (ep == null) return "";
        return "RTPSTAT," + ep.line + "," + common.getCodecName(ep.payload) + "," + ep.packetsSent + "," + ep.packetsReceived + "," + ep.packetsLost;
    }

    /** Writes data to filename (relative to the work folder); true when written. */
    public boolean saveFile(String data, String filename) {
        return common.writeFile(data, filename.startsWith("/") ? filename : common.workdir + filename, false) > 0;
    }

    /** Stores data as a remote file of the account in the provider's file storage; true when stored. */
    public boolean saveFileRemote(String filename, String data) {
        try {
            return httpPost(remoteFileUrl(filename), "data=" + URLEncoder.encode(data, "UTF-8"));
        } catch (Throwable e) {
            common.logException(3, "WebPhone saveFileRemote " + filename, e);
            return false;
        }
    }

    /** The URL of a remote file: the provider's file storage (parameter "remotefileurl") with the account's user and the name. */
    private String remoteFileUrl(String filename) throws IOException {
        return common.getParameter("remotefileurl") + "?user=" + URLEncoder.encode(username, "UTF-8") + "&name=" + URLEncoder.encode(filename, "UTF-8");
    }

    /** The text of a remote file (the storage answers "OK,text"), null when it has none. */
    private String fetchRemoteFile(String filename) {
        try {
            Object[] answer = httpSend("GET", remoteFileUrl(filename), null);
            String text = (String) answer[1];
            if ((Integer) answer[0] == 200 && text.startsWith("OK,")) return text.substring(3);
            postEvent(3, "WARNING,remote file " + filename + ": " + text);
        } catch (Throwable e) {
            common.logException(3, "WebPhone loadFileRemote " + filename, e);
        }
        return null;
    }

    /** Sends an AI payload to the peer of the line's call in SIP INFO (application/ai); nolog leaves it out of the event line. */
    public boolean sendAI(int line, final String ai, final boolean nolog) {
        final Endpoint ep = endpoints.getEndpoint(line, false);
        if (ep == null || ep.state < Endpoint.SPEAKING || ai == null) {
            postEvent(2, "ERROR,No call for AI on line " + line);
            return false;
        }
        engineThread.execute(() -> {
            try {
                SipMessage req = dialogRequest(ep, "INFO", ep.cseq++);
                req.addHeader("Content-Type", "application/ai");
                req.body = ai;
                request(req, proxy(), response -> {});
                postEvent(4, "EVENT,AI sent on line " + ep.line + (nolog ? "" : ": " + ai));
            } catch (Throwable e) {
                common.logException(2, "WebPhone sendAI", e);
            }
        });
        return true;
    }

    /** A chat message (SIP MESSAGE, text/plain) to destination, or to the peer of the call on line when destination is ""; its final response comes as CHATREPORT. */
    public boolean sendChat(int line, String destination, String from, String message, int smsserverid) {
        return sendMessage(line, destination, from, "text/plain;charset=UTF-8", message, "", "CHATREPORT");
    }

    /** Tells destination that a message is being typed (RFC 3994 isComposing, state active). */
    public boolean sendChatIsComposing(int line, String destination) {
        return sendMessage(line, destination, "", "application/im-iscomposing+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<isComposing xmlns=\"urn:ietf:params:xml:ns:im-iscomposing\"><state>active</state><refresh>60</refresh></isComposing>", "", "");
    }

    /** Sends the digits in the line's call as RFC 4733 telephone-events, or as SIP INFO when the dtmfmode parameter is 2. */
    public boolean sendDtmf(int line, final String digits) {
        final Endpoint ep = endpoints == null ? null : endpoints.getEndpoint(line, false);
        if (ep == null || ep.state < Endpoint.SPEAKING || digits == null) {
            postEvent(2, "ERROR,No call for DTMF on line " + line);
            return false;
        }
        if (AppCore.toInt(getLineParameter(ep.line, "dtmfmode"), 1) == 2) return info(ep.line, digits);
        new Thread(() -> {
            try {
                for (char digit : digits.toCharArray()) ep.sendDtmfEvent(digit);
            } catch (Throwable e) {
                common.logException(3, "WebPhone sendDtmf", e);
            }
        }, "Dtmf").start();
        return true;
    }

    /** A MESSAGE of this mime type with the extra header lines, reported as CHATREPORT; or, given a whole SIP request as destination and nothing else, that request, its final response reported as SIP. */
    public boolean sendSipMessage(int line, String destination, String mimetype, String data, String extra) {
        if (mimetype.length() == 0 && data.length() == 0 && destination.contains("SIP/2.0")) return sendRawRequest(line, destination);
        return sendMessage(line, destination, "", mimetype.length() > 0 ? mimetype : "text/plain;charset=UTF-8", data, extra, "CHATREPORT");
    }

    /** An SMS: a chat MESSAGE marked X-Message-Type SMS; destination may carry the sender after a comma ("number,from"). */
    public boolean sendSms(int line, String destination, String from, String content, int smsserverid) {
        String[] destinationAndFrom = (destination + ",").split(",", -1);
        return sendMessage(line, destinationAndFrom[0].trim(), from.length() > 0 ? from : destinationAndFrom[1].trim(), "text/plain;charset=UTF-8", content, "X-Message-Type: SMS", "CHATREPORT");
    }

    /** A USSD string (3GPP ussd+xml in a MESSAGE); the answer comes as a USSD notification. */
    public boolean sendUssd(int line, String destination, String content) {
        String[] destinationAndFrom = (destination + ",").split(",", -1);
        return sendMessage(line, destinationAndFrom[0].trim(), destinationAndFrom[1].trim(), "application/vnd.3gpp.ussd+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ussd-data><language>en</language><ussd-string>" + content.replace("&", "&amp;").replace("<", "&lt;") + "</ussd-string></ussd-data>", "", "CHATREPORT");
    }

    /**
     * AI on (isincoming 1) or off (0) for the AI payloads the line's peer sends (line -1: every call); a given ai is
     * sent to the peer (sendAI).
     */
    public boolean setAI(int line, int isincoming, String ai) {
        Endpoint ep = line > 0 ? endpoints.getEndpoint(line, true) : null;
        if (line > 0 && ep == null) return false;
        if (ep == null) aiEnabled = isincoming != 0;
        else ep.aiInfo = isincoming != 0 ? (ep.aiInfo != null ? ep.aiInfo : new AIInfo()) : null;
        return ai == null || ai.length() == 0 || sendAI(line, ai, false);
    }

    /** Opens PermissionsActivity when a call lacks RECORD_AUDIO (or, for video, CAMERA); the call goes on. */
    public void checkCallPermissions(boolean video) {
        try {
            if (context == null || PermissionCheck.checkRecordAudio(context) == PackageManager.PERMISSION_GRANTED && (!video || PermissionCheck.checkCamera(context) == PackageManager.PERMISSION_GRANTED)) return;
            context.startActivity(new Intent(context, PermissionsActivity.class).putExtra(PermissionsActivity.EXTRA_VIDEO, video).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable e) {
            common.logException(3, "WebPhone checkCallPermissions", e);
        }
    }

    /** AI for the payloads of every call (setAI on line -1). */
    public boolean aiEnabled = false;
    /** The RTP header extension id (RFC 8285) that carries the ED-137 PTT word. */
    public static final int ED137_EXTENSION_ID = 1;

    /** An AI payload received in the call: kept as the line's AI info and notified as AI,line,payload while AI is on. */
    private void onAI(Endpoint ep, String payload) {
        if (ep.aiInfo == null && !aiEnabled) return;
        if (ep.aiInfo == null) ep.aiInfo = new AIInfo();
        ep.aiInfo.value = payload.trim();
        addNotification("AI," + ep.line + "," + ep.aiInfo.value.replaceAll("[\\r\\n]+", " "));
    }

    /** Routes the call audio to "speaker", "bluetooth" (with the BLUETOOTH_CONNECT permission from Android 12) or the earpiece (any other). */
    public boolean setAudioDevice(int io, String device, int category) {
        try {
            AudioManager audio = audioManager();
            String name = device.trim().toLowerCase();
            if (name.equals("bluetooth")) {
                if (SipSettings.getApiLevel() >= Build.VERSION_CODES.S && context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                    postEvent(3, "WARNING,no bluetooth permission");
                    return false;
                }
                new BluetoothPermissionHandler().onPermissionGranted();
                audio.setSpeakerphoneOn(false);
                audio.startBluetoothSco();
                audio.setBluetoothScoOn(true);
                common.audioRoute = 8;
                return true;
            }
            if (common.audioRoute >= 8) {
                audio.setBluetoothScoOn(false);
                audio.stopBluetoothSco();
            }
            common.audioRoute = 4;
            return setSpeakerMode(name.equals("speaker"));
        } catch (Throwable e) {
            common.logException(3, "WebPhone setAudioDevice", e);
            return false;
        }
    }

    /** Selects the line that calls without a line number use (-1: none); a LINE notification tells it. */
    public boolean setLine(int line) {
        if (line < -1 || line == 0) {
            postEvent(2, "ERROR,Wrong line " + line);
            return false;
        }
        currentLine = line;
        addNotification("LINE," + line);
        return true;
    }

    /** setLine by a line number or a call's Call-ID. */
    public boolean setLineEx(String line) {
        int number = AppCore.toInt(line, -9);
        return setLine(number != -9 ? number : callIdToLine(line));
    }

    /** Sets a parameter of the line's call; usedefault 1 or more also makes it the engine's parameter. */
    public boolean setLineParameter(int line, String parameter, String value, int usedefault) {
        Endpoint ep = endpoints.getEndpoint(line, true);
        if (usedefault > 0) setParameter(parameter, value);
        if (ep == null) return usedefault > 0;
        ep.parameters.put(parameter.toLowerCase(), value);
        return true;
    }



    /** Sets this user's presence (a word of PRESENCE_TEXTS or its number 0-5, or any note) and tells its watchers. */
    public boolean setPresenceStatus(String status) {
        presenceStatus = status.matches("[0-5]") ? PRESENCE_TEXTS[AppCore.toInt(status, 5)] : status;
        if (!isRunning()) return false;
        engineThread.execute(new Runnable() {
            public void run() {
                notifyWatchers("presence");
            }
        });
        return true;
    }

    /** Adds "a=field:value" to the SDP of the line's call, or without a call to the SDP of the calls to come. */
    public boolean setSdpField(int line, String field, int value) {
        Endpoint ep = endpoints.getEndpoint(line, true);
        (ep == null ? sdpFields : ep.sdpFields).add("a=" + field + ":" + value);
        return true;
    }

    /** Adds "Name: value" to the requests sent from now on: type 0 those of calls, 1 REGISTER, 2 both; an empty value removes the name. */
    public boolean setSipHeader(int type, String headerline) {
        int colon = headerline.indexOf(':');
        if (colon < 1) return false;
        String name = headerline.substring(0, colon).trim() + ":";
        for (String[] header : new ArrayList<String[]>(sipHeaders)) if (header[1].regionMatches(true, 0, name, 0, name.length())) sipHeaders.remove(header);
        if (headerline.substring(colon + 1).trim().length() > 0) sipHeaders.add(new String[]{Integer.toString(type), headerline.trim()});
        return true;
    }

    /** Loudspeaker on or off (speakerMode 2 or 1). */
    public boolean setSpeakerMode(boolean on) {
        audioManager().setSpeakerphoneOn(on);
        common.speakerMode = on ? 2 : 1;
        return true;
    }

    /** The Wi-Fi network's name; a new one is a network change for the network watch. */
    public boolean setSsid(String ssid) {
        if (!ssid.equals(this.ssid)) checkConnection();
        this.ssid = ssid;
        return true;
    }

    /** Sets the User-to-User header of the line's call (sent with its INVITE), or without a call of the next call. */
    public boolean setUui(int line, String uui, int custom) {
        Endpoint ep = endpoints.getEndpoint(line, true);
        if (ep == null) nextUui = uui;
        else ep.uui = uui;
        return true;
    }

    /** Sets the volume in percent: io 0 the microphone's gain (Android has no input volume), 1 the call's output stream, 2 the ringer. */
    public boolean setVolume(int io, int volume, int usedefault) {
        try {
            if (io == 0) {
                inputVolume = Math.max(0, volume);
                return true;
            }
            AudioManager audio = audioManager();
            int stream = io == 2 ? AudioManager.STREAM_RING : AudioManager.STREAM_VOICE_CALL;
            audio.setStreamVolume(stream, Math.round(Math.min(100, Math.max(0, volume)) * audio.getStreamMaxVolume(stream) / 100f), 0);
            return true;
        } catch (Throwable e) {
            common.logException(3, "WebPhone setVolume", e);
            return false;
        }
    }

    /** 1 when the stack should be restarted: its transport closed while it runs, or the address that reaches the registrar is no longer the registered one. */
    public int shouldReset() {
        try {
            if (stackState > 0 && stackState < 9 && (socket == null || socket.isClosed())) return 1;
            if (registeredAddress.length() > 0 && common.isRegistered()) {
                resolve(outbound.length() > 0 ? outbound : server);
                if (!registeredAddress.equals(localAddress)) return 1;
            }
        } catch (Throwable e) {
            common.logException(3, "WebPhone shouldReset", e);
            return 1;
        }
        return 0;
    }

    /** True when a call would fail without a restart: shouldReset, or the account is no longer registered. */
    public boolean shouldResetBeforeCall() {
        return shouldReset() != 0 || regCallId.length() > 0 && !common.isRegistered();
    }

    /** Queues 8 kHz 16-bit PCM into the call of line (the current one when negative), sent instead of the microphone's; waits up to waitms till it went out. */
    public boolean streamSoundBuffer(int mode, int line, byte[] buff, int len, int waitms, boolean reserved) {
        int target = line < 0 ? currentLine : line;
        if (buff == null || common.callCount < 1) return false;
        if (len < 0 || len > buff.length) len = buff.length;
        try {
            synchronized (injected) {
                injectQueue(target).write(buff, 0, len);
            }
            for (long until = System.currentTimeMillis() + waitms; waitms > 0 && System.currentTimeMillis() < until; Thread.sleep(10)) {
                synchronized (injected) {
                    if (injectQueue(target).size() == 0) break;
                }
            }
        } catch (InterruptedException e) {
            common.logException(3, "WebPhone streamSoundBuffer", e);
        }
        return true;
    }

    /** Self-test: the transport is open, the network is up and the registrar (when there is one) answers. */
    public boolean test() {
        if (socket == null || socket.isClosed() || !isNetworkActive()) return false;
        if (server.length() == 0) return true;
        int code = AppCore.toInt(testEcho("").split(" ")[0], 0);
        return code > 0 && code != 408 && code != 503;
    }

    /** Sends an OPTIONS to destination (the registrar when empty) and waits for the answer: "code reason, n ms", or why not. */
    public String testEcho(String destination) {
        final SipMessage[] answer = new SipMessage[1];
        long start = System.currentTimeMillis();
        boolean sent = options(destination, "", new ResponseHandler() {
            public void onResponse(SipMessage response) {
                synchronized (answer) {
                    answer[0] = response;
                    answer.notifyAll();
                }
            }
        });
        if (!sent) return "Not started";
        try {
            synchronized (answer) {
                while (answer[0] == null && System.currentTimeMillis() < start + 33000) answer.wait(100);
            }
        } catch (InterruptedException e) {
            common.logException(3, "WebPhone testEcho", e);
        }
        if (answer[0] == null) return "No answer";
        return answer[0].getCode() + " " + answer[0].getReason() + ", " + (System.currentTimeMillis() - start) + " ms";
    }

    /**
     * Transfers the line's call to destination (REFER; with replaces, an attended transfer); the call ends once the peer takes it.
     * Without a destination, to the peer of the other call in progress, whose dialog the transferred call replaces there.
     */
    public boolean transfer(int line, String destination, String replaces, int mode) {
        final Endpoint ep = endpoints.getEndpoint(line, false);
        if (ep != null && (destination == null || destination.trim().length() == 0)) {
            for (Endpoint other : endpoints.endpoints) {
                if (other == ep || other.state < Endpoint.SPEAKING) continue;
                destination = other.remoteUri;
                replaces = other.callId + ";to-tag=" + other.remoteTag + ";from-tag=" + other.localTag;
            }
        }
        if (ep == null || ep.state < Endpoint.SPEAKING || destination == null || destination.trim().length() == 0) {
            postEvent(2, "ERROR,No call to transfer on line " + line);
            return false;
        }
        final String referTo = "<" + toSipUri(destination.trim()) + (replaces != null && replaces.length() > 0 ? "?Replaces=" + replaces.replace("@", "%40").replace(";", "%3B").replace("=", "%3D") : "") + ">";
        engineThread.execute(() -> {
            try {
                SipMessage refer = dialogRequest(ep, "REFER", ep.cseq++);
                refer.addHeader("Refer-To", referTo);
                refer.addHeader("Referred-By", "<sip:" + username + "@" + hostOf(server) + ">");
                refer.addHeader("Contact", contact());
                request(refer, proxy(), response -> {
                    if (response.getCode() >= 300) postEvent(2, "ERROR,Transfer failed: " + response.getCode() + " " + response.getReason());
                    else hangupNow(ep, "Transferred");
                });
            } catch (Throwable e) {
                common.logException(2, "WebPhone transfer", e);
            }
        });
        return true;
    }

    /** Ends every subscription of this engine (presence, BLF, voicemail). */
    public boolean unsubscribe() {
        if (!isRunning()) return false;
        engineThread.execute(new Runnable() {
            public void run() {
                for (Subscription sub : new ArrayList<Subscription>(subscriptions.values())) sendSubscribe(sub.event, sub.user, 0);
            }
        });
        return true;
    }

    /** Uploads the recordings made so far to the contact sync's server ([s]ftp[s]://user:password@host[:port]/path) through FtpUploader, one after the other. */
    public boolean uploadRecFiles() {
        final List<String> files;
        synchronized (recFiles) {
            files = new ArrayList<String>(recFiles);
        }
        final String url = SipSettings.contactSyncUrl.trim();
        if (files.isEmpty() || !url.contains("://")) return false;
        new Thread("recupload") {
            public void run() {
                try {
                    URI uri = new URI(url);
                    String[] userInfo = (uri.getUserInfo() == null ? "" : uri.getUserInfo()).split(":", 2);
                    String folder = uri.getPath() == null || uri.getPath().length() <= 1 ? "" : uri.getPath().substring(1) + (uri.getPath().endsWith("/") ? "" : "/");
                    if (!FtpUploader.running) new FtpUploader(null, true, 8).start();
                    for (String path : files) {
                        while (FtpUploader.startRequested) Thread.sleep(50);
                        FtpUploader.host = uri.getHost();
                        FtpUploader.port = uri.getPort() > 0 ? uri.getPort() : 48745;
                        FtpUploader.username = userInfo[0];
                        FtpUploader.password = userInfo.length > 1 ? userInfo[1] : "";
                        FtpUploader.remotePath = folder + new File(path).getName();
                        FtpUploader.content = "";
                        FtpUploader.taskType = "recupload";
                        FtpUploader.localPath = path;
                        FtpUploader.url = url;
                        FtpUploader.isDownload = false;
                        FtpUploader.startRequested = true;
                    }
                } catch (Throwable e) {
                    common.logException(3, "WebPhone uploadRecFiles", e);
                }
            }
        }.start();
        return true;
    }

    /** The VAD of one direction, "talk,2" or "silence,-2" (with its status): mode 0 the microphone, 1 the peer; else both as vadEx. */
    public String vad(int mode) {
        if (mode == 0 || mode == 1) return vadText(mode == 0 ? vadOut : vadIn);
        return vadEx(false);
    }

    /** "local,talk,2,remote,silence,-2"; full adds the mean levels of both directions. */
    public String vadEx(boolean full) {
        String text = "local," + vadText(vadOut) + ",remote," + vadText(vadIn);
        if (!full) return text;
        return text + ",levels," + common.outgoingLevelSum / Math.max(1, common.outgoingLevelCount) + "," + common.incomingLevelSum / Math.max(1, common.incomingLevelCount);
    }

    private static String vadText(VoiceActivityDetector vad) {
        if (vad == null) return "silence,0";
        int status = vad.getVadStatus();
        return (vad.isTalking() ? "talk," : "silence,") + status;
    }

    /**
     * Action 0 stops the recording of line (-1, -2: the current one), any other starts one: mode 0 the microphone, 1 the peer,
     * else both mixed, into filename (in the recordings folder unless absolute; made from the time when empty) as a WAV.
     */
    public boolean voiceRecord(int action, int mode, String filename, int line) {
        int target = line < 0 ? currentLine : line;
        if (action == 0) return stopRecording(target).length() > 0;
        String name = filename.length() > 0 ? filename : "rec_" + new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.US).format(new java.util.Date()) + "_" + target + ".wav";
        Recording rec = new Recording();
        rec.path = name.startsWith("/") ? name : common.filePath(REC_FOLDER + name);
        rec.mode = mode == 0 || mode == 1 ? mode : 2;
        synchronized (recordings) {
            recordings.put(target, rec);
        }
        common.lastRecFileName = rec.path;
        postEvent(5, "EVENT,recording line " + target + " to " + rec.path);
        return true;
    }

    /** Ends the recording of line: mixes its directions and writes the WAV; its path, "" when the line had none. */
    public String stopRecording(int line) {
        Recording rec;
        synchronized (recordings) {
            rec = recordings.remove(line);
        }
        if (rec == null) return "";
        try {
            byte[] local = rec.local.toByteArray(), peer = rec.peer.toByteArray();
            byte[] mixed = new byte[Math.max(local.length, peer.length) & ~1];
            for (int i = 0; i < mixed.length; i += 2) {
                int sample = (i < local.length ? AudioSamples.readSample(local, i) : 0) + (i < peer.length ? AudioSamples.readSample(peer, i) : 0);
                AudioSamples.writeSample(Math.max(-32768, Math.min(32767, sample)), mixed, i);
            }
            ByteArrayOutputStream wav = new ByteArrayOutputStream();
            wav.write("RIFF".getBytes(StandardCharsets.US_ASCII));
            writeLe32(wav, 36 + mixed.length);
            wav.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
            writeLe32(wav, 16);
            writeLe32(wav, 1 | 1 << 16); // PCM, mono
            writeLe32(wav, 8000);
            writeLe32(wav, 16000);
            writeLe32(wav, 2 | 16 << 16); // block align 2, 16 bits
            wav.write("data".getBytes(StandardCharsets.US_ASCII));
            writeLe32(wav, mixed.length);
            wav.write(mixed);
            File file = new File(rec.path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), wav.toByteArray());
            synchronized (recFiles) {
                recFiles.add(rec.path);
            }
            postEvent(5, "EVENT,recording saved " + rec.path);
            return rec.path;
        } catch (Throwable e) {
            common.logException(3, "WebPhone stopRecording", e);
            return "";
        }
    }

    private static void writeLe32(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) out.write(value >> 8 * i);
    }

    /** A call recording: its file, mode (0 microphone, 1 peer, 2 both) and the audio of each direction so far. */
    public static class Recording {
        public String path = "";
        public int mode = 2;
        public final ByteArrayOutputStream local = new ByteArrayOutputStream();
        public final ByteArrayOutputStream peer = new ByteArrayOutputStream();
    }

    /** The folder of the call recordings, in the work folder. */
    public static final String REC_FOLDER = "recordings/";

    public AudioManager audioManager() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The call's audio path: callAudioStart when a line's audio starts (audio focus, the VADs, a Bluetooth route), callAudioOut with each
     * 8 kHz 16-bit frame of the microphone before it is encoded (returns the frame to send: the input volume applied,
     * or the sound queued by playBuffer/streamSoundBuffer instead), callAudioIn with each decoded frame of the peer
     * before it is played, and callAudioEnd when it ends (returns the recording's path for the call history, or "").
     */
    public void callAudioStart(int line) {
        common.callCount++;
        common.lineCount++;
        int mode = AppCore.toInt(common.getParameter("vad"), 1);
        vadOut = new VoiceActivityDetector(true, common, mode, "out");
        vadIn = new VoiceActivityDetector(false, common, mode, "in");
        if (common.audioRoute >= 8) setAudioDevice(1, "bluetooth", 0); // API_SetBluetooth's route
        if (audioFocus == null) audioFocus = new AudioFocusController();
        audioFocus.init(common, audioManager());
        audioFocus.requestFocus(AudioManager.STREAM_VOICE_CALL);
    }

    public byte[] callAudioOut(int line, byte[] pcm, int len) {
        if (inputVolume != 100) {
            for (int i = 0; i + 1 < len; i += 2) AudioSamples.writeSample(Math.max(-32768, Math.min(32767, AudioSamples.readSample(pcm, i) * inputVolume / 100)), pcm, i);
        }
        synchronized (injected) {
            ByteArrayOutputStream queue = injected.get(line);
            if (queue != null && queue.size() == 0 && injectLoop.containsKey(line)) queue.write(injectLoop.get(line), 0, injectLoop.get(line).length);
            if (queue != null && queue.size() > 0) {
                byte[] all = queue.toByteArray();
                pcm = java.util.Arrays.copyOf(all, len);
                queue.reset();
                if (all.length > len) queue.write(all, len, all.length - len);
            }
        }
        callAudio(line, pcm, len, true);
        return pcm;
    }

    public void callAudioIn(int line, byte[] pcm, int len) {
        callAudio(line, pcm, len, false);
    }

    public String callAudioEnd(int line) {
        common.callCount = Math.max(0, common.callCount - 1);
        common.lineCount = Math.max(0, common.lineCount - 1);
        synchronized (injected) {
            injected.remove(line);
            injectLoop.remove(line);
        }
        if (common.callCount == 0 && audioFocus != null) audioFocus.release();
        return stopRecording(line);
    }

    /** One frame of either direction: the VAD (a VAD notification when talk starts or ends), the recording, the media kept for getMedia. */
    private void callAudio(int line, byte[] pcm, int len, boolean outgoing) {
        VoiceActivityDetector vad = outgoing ? vadOut : vadIn;
        if (vad != null) {
            boolean talking = vad.talking;
            vad.processBuffer(pcm, len);
            if (talking != vad.talking) addNotification("VAD," + line + "," + vadEx(false));
        }
        Recording rec;
        synchronized (recordings) {
            rec = recordings.get(line);
        }
        if (rec != null && rec.mode != (outgoing ? 1 : 0)) (outgoing ? rec.local : rec.peer).write(pcm, 0, len);
        synchronized (media) {
            if (!outgoing && common.sendMediaMode > 0 && media.size() < 1 << 20) media.write(pcm, 0, len);
        }
    }

    /**
     * An event of the video page (GVideoJsInterface): its notification lines, as this engine writes them (STATUS, CDR,
     * VIDEO, ...), become this engine's notifications, so that the app's listeners and the call history see video calls
     * too; a CDR is the last call's details. Other text is only logged.
     */
    public void processJsEvent(String message) {
        for (String line : message.trim().split("\\s*\\n\\s*")) {
            if (common.notificationType(line.split(",", 2)[0]) == SIPNotification.NOTIFICATION_INVALID) {
                postEvent(3, "EVENT,video page: " + line);
                continue;
            }
            if (line.startsWith("CDR,")) lastCallDetails = line;
            addNotification(line);
        }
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
    /** The network watch, run while the engine runs; the last network state it saw (0 unknown, 1 none, 2 up); the Wi-Fi name. */
    public InternetCheckThread networkWatch = null;
    public int networkState = 0;
    public String ssid = "";
    /** The engine's version (the build's, pom.xml). */
    public static final String VERSION = "1.0";
    /** The local address of the last successful REGISTER, and the registrar's Server header. */
    public String registeredAddress = "";
    public String serverAgent = "";

    /** Sends an OPTIONS to destination (a user, a SIP URI, or the registrar when empty), accept as its Accept header. */
    public boolean options(String destination, String accept, ResponseHandler handler) {
        if (!isRunning()) return false;
        String uri = destination.length() == 0 ? "sip:" + hostOf(server) : toSipUri(destination);
        SipMessage req = createRequest("OPTIONS", uri, uri, randomId() + "@" + hostOf(server), randomId(), 1);
        if (accept.length() > 0) req.addHeader("Accept", accept);
        requestAuth(req, handler);
        return true;
    }

    public void onThreadStarted(String name) {
        Thread.currentThread().setName(name);
    }

    public void traceStep(String step) {
        lastTraceStep = step;
    }

    public int randomInRange(int min, int max) {
        return min + new Random().nextInt(max - min + 1);
    }

    /** True when the network came or went since the last detection; the first check only records it. */
    public boolean checkConnectivity(boolean first) {
        int state = isNetworkActive() ? 2 : 1;
        if (first || networkState == 0) networkState = state;
        return state != networkState;
    }

    /** In a call: the network watch checks less often. */
    public boolean isBusy() {
        return endpoints != null && endpoints.hasCallInProgress();
    }

    public boolean isNetworkActive() {
        return common.isOnline(true);
    }

    /** The network state (1 none, 2 up); a change is notified, a lost network ends the registration, and when it returns the account registers again. */
    public int detectNetworkState(boolean force, boolean recheck) {
        int state = isNetworkActive() ? 2 : 1;
        if (state != networkState) {
            postEvent(3, "EVENT,network " + (state == 2 ? "up" : "down"));
            addNotification(state == 2 ? "STATUS,-1,Network available." : "STATUS,-1,No network.");
            if (state == 1 && common.regState == 2) common.regState = 0;
            if (state == 2 && networkState == 1 && regCallId.length() > 0) register("", "", authUsername, "", "", false);
        }
        networkState = state;
        return state;
    }

    // ---- messaging and presence: MESSAGE, SUBSCRIBE, NOTIFY ----
    /** Presence words by their number (PhoneService.presences): 0 offline ... 5 online; PIDF basic is closed only for 0. */
    public static final String[] PRESENCE_TEXTS = {"Offline", "Idle", "Away", "Busy", "DND", "Online"};
    /** This user's presence, sent in the PIDF note to its watchers. */
    public String presenceStatus = "Online";
    /** Subscriptions of this engine by "event user", and the watchers of this user by their Call-ID (engine thread only). */
    public Map<String, Subscription> subscriptions = new HashMap<String, Subscription>();
    public Map<String, Watcher> watchers = new HashMap<String, Watcher>();

    /** A subscription to another user's event package: its Call-ID, From tag, CSeq and refresh timer. */
    public static class Subscription {
        public String event, user, callId, fromTag;
        public int cseq = 0;
        public ScheduledFuture<?> refresh = null;
    }

    /** A watcher of this user: its event, dialog (Call-ID, tags, its URI and Contact), CSeq and end time. */
    public static class Watcher {
        public String event, callId, localTag, remoteTag, remoteUri, target;
        public int cseq = 0;
        public long until;
    }

    public boolean isRunning() {
        return engineThread != null && !engineThread.isShutdown() && server.length() > 0;
    }

    /** The user part of a SIP URI ("sip:1001@host" gives "1001"). */
    public static String userOf(String uri) {
        String rest = uri.replaceFirst("^sips?:", "");
        int at = rest.indexOf('@');
        return at < 0 ? rest : rest.substring(0, at);
    }

    /** The text of the first element of this name in an XML body, "" when absent. */
    public static String xmlValue(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "\\b[^>]*>([^<]*)<").matcher(xml);
        return m.find() ? m.group(1).trim().replace("&lt;", "<").replace("&amp;", "&") : "";
    }

    public String contact() {
        return "<sip:" + username + "@" + localAddress + ":" + localPort + (isTls() ? ";transport=tls" : "") + ">";
    }

    /**
     * Sends a MESSAGE from the registered user (from: a display name) with the extra header lines; unless report is "",
     * its final response becomes "report,line,destination,1|0,code reason" (1 delivered). An empty body is not sent.
     */
    public boolean sendMessage(final int line, String destination, String from, String mimetype, String body, String extra, final String report) {
        try {
            if (destination == null || destination.length() == 0) destination = getCallerId(line, 6);
            if (body == null || body.length() == 0 || destination.length() == 0 || !isRunning()) return false;
            final String peer = destination;
            String uri = toSipUri(destination), tag = randomId();
            SipMessage req = createRequest("MESSAGE", uri, uri, randomId() + "@" + localAddress, tag, 1);
            if (from.length() > 0) req.setHeader("From", "\"" + from + "\" <sip:" + username + "@" + hostOf(server) + ">;tag=" + tag);
            for (String header : extra.split("\r?\n")) {
                if (header.indexOf(':') > 0) req.addHeader(header.substring(0, header.indexOf(':')).trim(), header.substring(header.indexOf(':') + 1).trim());
            }
            req.addHeader("Content-Type", mimetype);
            req.body = body;
            requestAuth(req, new ResponseHandler() {
                public void onResponse(SipMessage response) {
                    int code = response.getCode();
                    if (report.length() > 0) addNotification(report + "," + line + "," + peer + "," + (code < 300 ? 1 : 0) + "," + code + " " + response.getReason());
                }
            });
            return true;
        } catch (Throwable e) {
            common.logException(2, "WebPhone sendMessage", e);
            return false;
        }
    }

    /** Sends a whole SIP request as given, with this engine's Via and the From, Call-ID, CSeq and Max-Forwards it lacks; the final response comes as "SIP,line,code reason". */
    public boolean sendRawRequest(final int line, String text) {
        if (!isRunning()) return false;
        SipMessage req = SipMessage.parse(text.trim().replaceAll("\r?\n", "\r\n") + "\r\n\r\n");
        String uri = req.startLine.split(" ")[1];
        SipMessage base = createRequest(req.getMethod(), uri, uri, randomId() + "@" + localAddress, randomId(), 1);
        req.removeHeader("Via");
        for (String[] header : base.headers) if (req.getHeader(header[0]).length() == 0) req.headers.add(header[0].equals("Via") ? 0 : req.headers.size(), header);
        requestAuth(req, new ResponseHandler() {
            public void onResponse(SipMessage response) {
                addNotification("SIP," + line + "," + response.getCode() + " " + response.getReason());
            }
        });
        return true;
    }

    /** Sends a request through the server (the outbound proxy when set) on the engine thread, answering one 401/407 challenge with digest authentication. */
    public void requestAuth(final SipMessage req, final ResponseHandler handler) {
        engineThread.execute(new Runnable() {
            public void run() {
                try {
                    final InetSocketAddress destination = resolve(outbound.length() > 0 ? outbound : server);
                    request(req, destination, new ResponseHandler() {
                        public void onResponse(SipMessage response) {
                            String authHeader = response.getCode() == 407 ? "Proxy-Authorization" : "Authorization";
                            if ((response.getCode() != 401 && response.getCode() != 407) || req.getHeader(authHeader).length() > 0) {
                                handler.onResponse(response);
                                return;
                            }
                            SipMessage retry = SipMessage.parse(req.toString());
                            retry.setHeader("Via", via());
                            retry.setHeader("CSeq", (AppCore.toInt(req.getHeader("CSeq").split(" ")[0], 1) + 1) + " " + req.getMethod());
                            retry.addHeader(authHeader, digest(response, req.getMethod(), req.startLine.split(" ")[1]));
                            request(retry, destination, handler);
                        }
                    });
                } catch (Throwable e) {
                    common.logException(2, "WebPhone requestAuth", e);
                    handler.onResponse(req.createResponse(503, "Service Unavailable"));
                }
            }
        });
    }

    /** SUBSCRIBEs (expires 0: unSUBSCRIBEs) to the event package of each user of the list. */
    public boolean subscribe(final String event, String users, final int expires) {
        if (!isRunning() || users == null) return false;
        for (final String user : users.split("[,;\\s]+")) {
            if (user.length() == 0) continue;
            engineThread.execute(new Runnable() {
                public void run() {
                    sendSubscribe(event, user, expires);
                }
            });
        }
        return users.replaceAll("[,;\\s]+", "").length() > 0; // false when no user was queued
    }

    private void sendSubscribe(final String event, final String user, final int expires) {
        final String key = event + " " + user;
        final Subscription sub = subscriptions.containsKey(key) ? subscriptions.get(key) : new Subscription();
        if (sub.callId == null) {
            if (expires == 0) return;
            sub.event = event;
            sub.user = user;
            sub.callId = randomId() + "@" + localAddress;
            sub.fromTag = randomId();
            subscriptions.put(key, sub);
        }
        if (sub.refresh != null) sub.refresh.cancel(false);
        if (expires == 0) subscriptions.remove(key);
        sub.cseq += 2;
        String uri = toSipUri(user);
        SipMessage req = createRequest("SUBSCRIBE", uri, uri, sub.callId, sub.fromTag, sub.cseq);
        req.addHeader("Contact", contact());
        req.addHeader("Event", event);
        req.addHeader("Accept", event.equals("presence") ? "application/pidf+xml" : event.equals("dialog") ? "application/dialog-info+xml" : "application/simple-message-summary");
        req.addHeader("Expires", Integer.toString(expires));
        requestAuth(req, new ResponseHandler() {
            public void onResponse(SipMessage response) {
                if (response.getCode() >= 300) {
                    postEvent(3, "EVENT,subscribe " + key + " failed: " + response.getCode() + " " + response.getReason());
                    if (subscriptions.get(key) == sub) subscriptions.remove(key);
                } else if (expires > 0 && subscriptions.get(key) == sub) {
                    int granted = AppCore.toInt(response.getHeader("Expires"), expires);
                    sub.refresh = engineThread.schedule(new Runnable() {
                        public void run() {
                            sendSubscribe(event, user, expires);
                        }
                    }, Math.max(1, granted - Math.max(5, granted / 5)), TimeUnit.SECONDS);
                }
            }
        });
    }

    /** A SUBSCRIBE to this user's presence or dialog state: 200 (489 for other events), then a NOTIFY with the state now. */
    private void onSubscribe(SipMessage msg, InetSocketAddress from) throws IOException {
        String event = msg.getHeader("Event").split(";")[0].trim();
        if (!userOf(msg.startLine.split(" ")[1]).equals(username)) {
            respond(msg, 404, "Not Found", from);
            return;
        }
        if (!event.equals("presence") && !event.equals("dialog")) {
            respond(msg, 489, "Bad Event", from);
            return;
        }
        int expires = Math.min(AppCore.toInt(msg.getHeader("Expires"), 3600), 3600);
        Watcher watcher = watchers.get(msg.getHeader("Call-ID"));
        if (watcher == null) {
            watcher = new Watcher();
            watcher.event = event;
            watcher.callId = msg.getHeader("Call-ID");
            watcher.localTag = randomId();
            watcher.remoteTag = SipMessage.getParam(msg.getHeader("From"), "tag");
            watcher.remoteUri = SipMessage.getUri(msg.getHeader("From"));
            watchers.put(watcher.callId, watcher);
        }
        watcher.target = SipMessage.getUri(msg.getHeader("Contact"));
        watcher.until = System.currentTimeMillis() + expires * 1000L;
        SipMessage resp = msg.createResponse(200, "OK");
        if (SipMessage.getParam(msg.getHeader("To"), "tag").length() == 0) resp.setHeader("To", msg.getHeader("To") + ";tag=" + watcher.localTag);
        resp.addHeader("Contact", contact());
        resp.addHeader("Expires", Integer.toString(expires));
        send(resp, from);
        notifyWatcher(watcher);
    }

    /** Sends the state now to every watcher of the event package (presence or dialog). */
    public void notifyWatchers(String event) {
        for (Watcher watcher : new ArrayList<Watcher>(watchers.values())) if (watcher.event.equals(event)) notifyWatcher(watcher);
    }

    /** This user's call state for BLF watchers: confirmed while a call is connected, early while one is set up or rings, else terminated. */
    public String getDialogState() {
        if (endpoints == null) return "terminated";
        return endpoints.getConnectedCallCount() > 0 ? "confirmed" : endpoints.hasCallInProgress() ? "early" : "terminated";
    }

    /**
     * A NOTIFY in the watcher's dialog with PIDF presence or dialog-info, sent through the server, which relays it by its
     * Request-URI (the watcher's Contact); the watcher is dropped once expired or when the NOTIFY is refused.
     */
    private void notifyWatcher(final Watcher watcher) {
        try {
            long left = watcher.until - System.currentTimeMillis();
            if (left <= 0) watchers.remove(watcher.callId);
            SipMessage req = createRequest("NOTIFY", watcher.target, watcher.remoteUri, watcher.callId, watcher.localTag, ++watcher.cseq);
            req.setHeader("To", "<" + watcher.remoteUri + ">;tag=" + watcher.remoteTag);
            req.addHeader("Contact", contact());
            req.addHeader("Event", watcher.event);
            req.addHeader("Subscription-State", left > 0 ? "active;expires=" + left / 1000 : "terminated");
            String entity = "sip:" + username + "@" + hostOf(server);
            if (watcher.event.equals("presence")) {
                req.addHeader("Content-Type", "application/pidf+xml");
                req.body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"" + entity + "\"><tuple id=\"" + username + "\"><status><basic>"
                        + (presenceStatus.equalsIgnoreCase(PRESENCE_TEXTS[0]) ? "closed" : "open") + "</basic></status><note>" + presenceStatus.replace("&", "&amp;").replace("<", "&lt;") + "</note></tuple></presence>";
            } else {
                String state = getDialogState();
                req.addHeader("Content-Type", "application/dialog-info+xml");
                req.body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dialog-info xmlns=\"urn:ietf:params:xml:ns:dialog-info\" version=\"" + (watcher.cseq - 1) + "\" state=\"full\" entity=\"" + entity + "\">"
                        + (state.equals("terminated") ? "" : "<dialog id=\"" + username + "\"><state>" + state + "</state></dialog>") + "</dialog-info>";
            }
            requestAuth(req, new ResponseHandler() {
                public void onResponse(SipMessage response) {
                    if (response.getCode() >= 300) watchers.remove(watcher.callId);
                }
            });
        } catch (Throwable e) {
            common.logException(2, "WebPhone notifyWatcher", e);
        }
    }

    /** A NOTIFY is answered 200 and reported: presence as PRESENCE,-1,user,0-5,note; dialog as BLF,-1,user,state; message-summary as MWI,-1,yes|no,counts. */
    private void onNotify(SipMessage msg, InetSocketAddress from) throws IOException {
        respond(msg, 200, "OK", from);
        String event = msg.getHeader("Event").split(";")[0].trim();
        String peer = userOf(SipMessage.getUri(msg.getHeader("From")));
        if (event.equals("presence") && msg.body.length() > 0) {
            String note = xmlValue(msg.body, "note");
            int state = xmlValue(msg.body, "basic").equals("open") ? PRESENCE_TEXTS.length - 1 : 0;
            for (int i = 1; i < PRESENCE_TEXTS.length && state > 0; i++) if (PRESENCE_TEXTS[i].equalsIgnoreCase(note)) state = i;
            addNotification("PRESENCE,-1," + peer + "," + state + "," + note);
        } else if (event.equals("dialog") && msg.body.length() > 0) {
            String state = xmlValue(msg.body, "state");
            addNotification("BLF,-1," + peer + "," + (state.length() > 0 ? state : "terminated"));
        } else if (event.equals("message-summary")) {
            Matcher waiting = Pattern.compile("(?im)^Messages-Waiting:\\s*(\\S*)").matcher(msg.body), voice = Pattern.compile("(?im)^Voice-Message:\\s*(.*?)\\s*$").matcher(msg.body);
            addNotification("MWI,-1," + (waiting.find() ? waiting.group(1).toLowerCase() : "no") + "," + (voice.find() ? voice.group(1) : ""));
        }
    }

    /** A MESSAGE is answered 200 and reported: isComposing as CHATCOMPOSING,-1,user,state; USSD as USSD,-1,user,text; text as CHAT,-1,user,text; other content as SIP. */
    private void onMessage(SipMessage msg, InetSocketAddress from) throws IOException {
        respond(msg, 200, "OK", from);
        String peer = userOf(SipMessage.getUri(msg.getHeader("From")));
        String type = msg.getHeader("Content-Type").toLowerCase();
        if (type.startsWith("application/im-iscomposing+xml")) addNotification("CHATCOMPOSING,-1," + peer + "," + xmlValue(msg.body, "state"));
        else if (type.startsWith("application/vnd.3gpp.ussd+xml")) addNotification("USSD,-1," + peer + "," + xmlValue(msg.body, "ussd-string"));
        else if (type.length() == 0 || type.startsWith("text/")) addNotification("CHAT,-1," + peer + "," + msg.body);
        else addNotification("SIP,-1,MESSAGE," + peer + "," + type + "," + msg.body.length());
    }

    // ---- engine core: transport, transactions, registration, notifications, settings ----
    /** The SIP socket (UDP), its receiver thread, and the engine thread that runs every state change and timer. */
    public DatagramSocket socket = null;
    public Thread receiver = null;
    public ScheduledExecutorService engineThread = null;
    /** The local address and port put in Via and Contact. */
    public String localAddress = "127.0.0.1";
    public int localPort = 0;
    /** Client transactions waiting for their final response, by Via branch. */
    public Map<String, ClientTransaction> transactions = new HashMap<String, ClientTransaction>();
    /** Notification lines waiting for a poll (while no listener is set). */
    public final LinkedList<String> notifications = new LinkedList<String>();
    /** The registered account: server (host[:port]), user, auth user, outbound proxy, display name. */
    public String server = "";
    public String username = "";
    public String authUsername = "";
    public String outbound = "";
    public String displayName = "";
    /** The registration's dialog: Call-ID, From tag, CSeq, refresh timer, and the digest tries of this round. */
    public String regCallId = "";
    public String regFromTag = "";
    public int regCseq = 0;
    public ScheduledFuture<?> regRefresh = null;
    public int authTries = 0;
    /** Push notification registration (api 0 = off). */
    public int pushApi = 0;
    public String pushXref = "";
    /** The last REGISTER that succeeded carried the push token. */
    public boolean pushRegistered = false;

    /** Called with the final response of a client transaction (a 408 on timeout, a 503 when sending fails). */
    public interface ResponseHandler {
        void onResponse(SipMessage response);
    }

    /** A request sent over UDP and resent (500 ms doubling to 4 s) until its final response or 32 s. */
    public static class ClientTransaction {
        public SipMessage request;
        public InetSocketAddress destination;
        public ResponseHandler handler;
        public int interval = 500;
        public long deadline;
        public ScheduledFuture<?> timer = null;
    }

    public void attach(Context context, SipStack sipStack) {
        this.context = context;
        this.sipStack = sipStack;
    }

    /** Opens the SIP socket (setting "localport", any port when unset) and starts the receiver and engine threads. */
    public synchronized void start(boolean reserved) {
        if (common == null) common = SipSettings.createForPhone(this);
        if (endpoints == null) endpoints = new EndpointManager(this);
        if (socket != null && !socket.isClosed()) return;
        try {
            socket = new DatagramSocket(AppCore.toInt(common.getParameter("localport"), 0));
            localPort = socket.getLocalPort();
            engineThread = Executors.newSingleThreadScheduledExecutor();
            receiver = new Thread(new Runnable() {
                public void run() {
                    receiveLoop(socket);
                }
            }, "SipReceiver");
            receiver.setDaemon(true);
            receiver.start();
            stackState = 1;
            isTerminating = false;
            connectivityCheckEnabled = common.context != null;
            networkWatch = new InternetCheckThread(this);
            networkWatch.setDaemon(true);
            networkWatch.start();
            AppCore.getInstance().saveSetting("startcount", Integer.toString(AppCore.getInstance().getIntSetting(0, "startcount", false) + 1));
            common.stopRequested = false;
            common.stopped = false;
            common.terminated = false;
            setContacts(common.getParameter("contacts")); // the contact list as the "contacts" parameter keeps it (API_SaveSettings)
            postEvent(3, "EVENT,sip stack started on port " + localPort);
            addNotification("START,sip");
        } catch (Throwable e) {
            common.logException(1, "WebPhone start", e);
        }
    }

    public boolean startStack() {
        start(false);
        return socket != null && !socket.isClosed();
    }

    /** Closes the transport and opens it again; the account registers again when there was one. */
    public boolean restart() {
        closeTransport();
        start(false);
        synchronized (accountRegistrations) {
            accountRegistrations.clear();
        }
        applyAccounts();
        if (regCallId.length() > 0) return register("", "", authUsername, "", "", false);
        return true;
    }

    private void closeTransport() {
        synchronized (this) {
            if (regRefresh != null) regRefresh.cancel(false);
            if (engineThread != null) engineThread.shutdownNow();
            if (socket != null) socket.close();
            if (networkWatch != null) networkWatch.requestStop();
            try {
                if (tlsSocket != null) tlsSocket.close();
            } catch (IOException e) {
                common.logException(4, "WebPhone close tls", e);
            }
            transactions.clear();
            socket = null;
        }
    }

    /**
     * Stops the engine: unREGISTERs a registered account (waiting for the answer unless mode is 0, "now"),
     * closes the transport, notifies STOP and calls SipStack.Internal_OnStop. exit also marks it terminated.
     */
    public void stopEngine(int mode, boolean exit) {
        try {
            if (endpoints != null) for (Endpoint ep : endpoints.endpoints) hangupNow(ep, "Stack Stopped");
            if (common.isRegistered() && unregister(0, -1, -1, "", "0")) {
                long until = System.currentTimeMillis() + (mode == 0 ? 500 : 3000);
                while (common.regState == 2 && System.currentTimeMillis() < until) Thread.sleep(20);
            }
            synchronized (accountRegistrations) {
                for (WebPhone reg : accountRegistrations.values()) dropRegistration(reg);
                accountRegistrations.clear();
            }
            closeTransport();
            if (common.regState != 3) common.regState = 0;
            stackState = 9;
            isTerminating = true;
            common.stopped = true;
            if (exit) common.terminated = true;
            postEvent(3, "EVENT,sip stack stopped");
            addNotification("STOP,sip");
            synchronized (this) {
                notifyAll();
            }
            if (sipStack != null) sipStack.Internal_OnStop();
        } catch (Throwable e) {
            common.logException(1, "WebPhone stop", e);
        }
    }

    /** Waits until the engine has stopped, at most ms; true when it has. */
    public boolean waitFor(int ms) {
        long until = System.currentTimeMillis() + ms;
        synchronized (this) {
            while (stackState < 9 && System.currentTimeMillis() < until) {
                try {
                    wait(Math.max(1, until - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        return stackState >= 9;
    }

    public void mightStop() {
        postEvent(5, "EVENT,might stop");
    }

    public void setStackState(int state, int reason) {
        postEvent(5, "EVENT,stack state " + stackState + " to " + state + " (" + reason + ")");
        stackState = state;
    }

    private void receiveLoop(DatagramSocket sock) {
        byte[] buf = new byte[65535];
        while (!sock.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                sock.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (text.trim().length() == 0) continue;
                final SipMessage msg = SipMessage.parse(text);
                final InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
                engineThread.execute(new Runnable() {
                    public void run() {
                        handleMessage(msg, from);
                    }
                });
            } catch (Throwable e) {
                if (!sock.isClosed()) common.logException(3, "WebPhone receive", e);
            }
        }
    }

    public void send(SipMessage msg, InetSocketAddress destination) throws IOException {
        sendBytes(msg.toString().getBytes(StandardCharsets.UTF_8), destination);
        if (common.logLevel >= 5) common.log(5, "SIP sent to " + destination + "\n" + msg, false);
    }

    /** Sends over UDP, or over the TLS connection to destination when the "transport" parameter is tls. */
    public void sendBytes(byte[] data, InetSocketAddress destination) throws IOException {
        if (isTls()) sendTls(data, destination);
        else socket.send(new DatagramPacket(data, data.length, destination));
    }

    /** The TLS connection of the tls transport (to the registrar or outbound proxy). */
    public SSLSocket tlsSocket = null;

    public boolean isTls() {
        return common.getParameter("transport").equalsIgnoreCase("tls");
    }

    /** The TLS context of SIP over TLS and HTTPS: the app's (API_SetSSLContext), else one checking certificates with TrustAllManager. */
    public SSLContext sslContext() throws GeneralSecurityException {
        if (common.sslContext != null) return common.sslContext;
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {new TrustAllManager()}, null);
        return context;
    }

    /** Writes on the TLS connection to destination, connecting (and starting its reader) first when there is none. */
    private synchronized void sendTls(byte[] data, InetSocketAddress destination) throws IOException {
        if (tlsSocket == null || tlsSocket.isClosed() || !destination.equals(tlsSocket.getRemoteSocketAddress())) {
            if (tlsSocket != null) tlsSocket.close();
            try {
                tlsSocket = (SSLSocket) sslContext().getSocketFactory().createSocket(destination.getAddress(), destination.getPort());
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            tlsSocket.startHandshake();
            final SSLSocket connection = tlsSocket;
            Thread reader = new Thread(new Runnable() {
                public void run() {
                    receiveTls(connection);
                }
            }, "SipTlsReceiver");
            reader.setDaemon(true);
            reader.start();
        }
        tlsSocket.getOutputStream().write(data);
        tlsSocket.getOutputStream().flush();
    }

    /** Reads the messages of a TLS connection (each ends after its Content-Length) and hands them to the engine thread. */
    private void receiveTls(SSLSocket connection) {
        try {
            InputStream in = new BufferedInputStream(connection.getInputStream());
            final InetSocketAddress from = (InetSocketAddress) connection.getRemoteSocketAddress();
            while (!connection.isClosed()) {
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                for (int last = 0; last != 0x0d0a0d0a; ) {
                    int c = in.read();
                    if (c < 0) return;
                    if (head.size() == 0 && (c == '\r' || c == '\n')) continue; // keep-alive line breaks between messages
                    head.write(c);
                    last = last << 8 | c;
                }
                byte[] body = new byte[AppCore.toInt(SipMessage.parse(head.toString("UTF-8")).getHeader("Content-Length"), 0)];
                for (int filled = 0, count; filled < body.length; filled += count) if ((count = in.read(body, filled, body.length - filled)) < 0) return;
                final SipMessage msg = SipMessage.parse(head.toString("UTF-8") + new String(body, StandardCharsets.UTF_8));
                engineThread.execute(new Runnable() {
                    public void run() {
                        handleMessage(msg, from);
                    }
                });
            }
        } catch (Throwable e) {
            if (!connection.isClosed()) common.logException(3, "WebPhone receiveTls", e);
        }
    }

    private void handleMessage(SipMessage msg, InetSocketAddress from) {
        try {
            if (common.logLevel >= 5) common.log(5, "SIP received from " + from + "\n" + msg, false);
            lastReceived = msg;
            if (!msg.isRequest()) {
                ClientTransaction tx = transactions.get(txKey(msg));
                if (tx == null) return;
                if (msg.getCode() < 200) {
                    tx.interval = 4000;
                    // an INVITE waits for its answer as long as it rings: no more resends, and its handler hears the 1xx
                    if (msg.getMethod().equals("INVITE")) {
                        if (tx.timer != null) tx.timer.cancel(false);
                        tx.handler.onResponse(msg);
                    }
                    return;
                }
                transactions.remove(txKey(msg));
                if (tx.timer != null) tx.timer.cancel(false);
                tx.handler.onResponse(msg);
                return;
            }
            String method = msg.getMethod();
            if (method.equals("ACK")) return;
            if (onCallRequest(msg, from)) return;
            if (method.equals("MESSAGE")) onMessage(msg, from);
            else if (method.equals("SUBSCRIBE")) onSubscribe(msg, from);
            else if (method.equals("NOTIFY")) onNotify(msg, from);
            else if (method.equals("OPTIONS")) respond(msg, 200, "OK", from);
            else respond(msg, 501, "Not Implemented", from);
        } catch (Throwable e) {
            common.logException(2, "WebPhone handleMessage", e);
        }
    }

    /** Answers a request, adding a To tag when it has none. */
    public void respond(SipMessage request, int code, String reason, InetSocketAddress to) throws IOException {
        SipMessage resp = request.createResponse(code, reason);
        String toHeader = resp.getHeader("To");
        if (SipMessage.getParam(toHeader, "tag").length() == 0) resp.setHeader("To", toHeader + ";tag=" + randomId());
        send(resp, to);
    }

    // ---- calls: INVITE dialogs, their line states and notifications, the microphone ----
    /** The User-Agent of this engine (isPeerMizu looks for it in the peer's User-Agent and SDP). */
    public static final String USER_AGENT = "Mizudroid";
    /** Disconnect reasons by SIP code (getDiscReasonText). */
    public static final String[] REASONS = {"400 Bad Request", "401 Unauthorized", "403 Forbidden", "404 Not Found", "407 Proxy Authentication Required",
            "408 Request Timeout", "480 Temporarily Unavailable", "486 Busy Here", "487 Request Terminated", "488 Not Acceptable Here", "500 Server Internal Error",
            "503 Service Unavailable", "603 Decline"};
    /** The last SIP message received, and the CDR of the last call. */
    public SipMessage lastReceived = null;
    public String lastCallDetails = "";
    /** Headers for the requests sent ({type, "Name: value"}), SDP lines and User-to-User for the calls to come, our SDP's version. */
    public List<String[]> sipHeaders = new CopyOnWriteArrayList<String[]>();
    public List<String> sdpFields = new ArrayList<String>();
    public String nextUui = "";
    public int sdpVersion = 1;
    /** The microphone's thread: one AudioRecord for all calls. */
    public Thread audioThread = null;

    /** The key of a transaction: its Via branch and method (a CANCEL shares its INVITE's branch). */
    public static String txKey(SipMessage msg) {
        return SipMessage.getParam(msg.getHeader("Via"), "branch") + " " + msg.getMethod();
    }

    /** Where requests go: the outbound proxy, else the server. */
    public InetSocketAddress proxy() throws IOException {
        return resolve(outbound.length() > 0 ? outbound : server);
    }

    /** A SIP URI for a number or user ("sip:1002@server"); a SIP URI stays as it is. */
    public String toSipUri(String destination) {
        if (destination.startsWith("sip:") || destination.startsWith("sips:")) return destination;
        return "sip:" + destination + (destination.contains("@") ? "" : "@" + hostOf(server));
    }

    /** "STATUS,line,status text,peer,display name,direction (0 out, 1 in)". */
    public static String statusLine(Endpoint ep) {
        return "STATUS," + ep.line + "," + ep.getStatusText() + "," + ep.getPeer(false) + "," + ep.peerDisplay.replace(',', ' ') + "," + (ep.incoming ? 1 : 0);
    }

    public void setState(Endpoint ep, int state) {
        ep.state = state;
        addNotification(statusLine(ep));
        ring();
        // the busy lamp watchers of this user see the new call state
        if (isRunning()) {
            engineThread.execute(new Runnable() {
                public void run() {
                    notifyWatchers("dialog");
                }
            });
        }
    }

    /** A request in the call's dialog: its tags, route set, User-Agent and the headers of setSipHeader. */
    private SipMessage dialogRequest(Endpoint ep, String method, int cseq) {
        SipMessage req = createRequest(method, ep.remoteTarget, ep.remoteUri, ep.callId, ep.localTag, cseq);
        if (ep.remoteTag.length() > 0) req.setHeader("To", "<" + ep.remoteUri + ">;tag=" + ep.remoteTag);
        for (String route : ep.routeSet) req.addHeader("Route", route);
        req.addHeader("User-Agent", USER_AGENT);
        addSipHeaders(req, false);
        ep.lastSent = req;
        return req;
    }

    private void addSipHeaders(SipMessage req, boolean register) {
        for (String[] header : sipHeaders) {
            if (header[0].equals(register ? "0" : "1")) continue;
            int colon = header[1].indexOf(':');
            req.addHeader(header[1].substring(0, colon).trim(), header[1].substring(colon + 1).trim());
        }
    }

    /** An ACK of a non-2xx answer or a CANCEL of an INVITE we sent: its Request-URI, Via, From, Call-ID, Route and CSeq number. */
    private SipMessage inviteRequest(SipMessage invite, String method, String to) {
        SipMessage req = new SipMessage();
        req.startLine = method + " " + invite.startLine.split(" ")[1] + " SIP/2.0";
        for (String[] header : invite.headers) if (header[0].matches("(?i)Via|Max-Forwards|From|Call-ID|Route")) req.addHeader(header[0], header[1]);
        req.addHeader("To", to);
        req.addHeader("CSeq", invite.getHeader("CSeq").split(" ")[0] + " " + method);
        return req;
    }

    /** Sends the call's INVITE (a re-INVITE once answered, for hold), with the digest of a 401/407 challenge when given. */
    private void sendInvite(final Endpoint ep, SipMessage challenge) {
        try {
            ep.openRtp();
            final SipMessage req = dialogRequest(ep, "INVITE", ep.cseq++);
            req.addHeader("Contact", contact());
            if (ep.uui.length() > 0 || nextUui.length() > 0) req.addHeader("User-to-User", ep.uui.length() > 0 ? ep.uui : nextUui);
            if (ep.replaces.length() > 0 && ep.remoteTag.length() == 0) req.addHeader("Replaces", ep.replaces);
            if (challenge != null) req.addHeader(challenge.getCode() == 407 ? "Proxy-Authorization" : "Authorization", digest(challenge, "INVITE", ep.remoteTarget));
            req.addHeader("Content-Type", "application/sdp");
            req.body = ep.getSdp();
            ep.sentInvite = req;
            if (ep.remoteTag.length() == 0) common.lastInvite = req.toString();
            request(req, proxy(), response -> onInviteResponse(ep, req, response));
        } catch (Throwable e) {
            common.logException(2, "WebPhone sendInvite", e);
            endCall(ep, "503 Service Unavailable");
        }
    }

    private void onInviteResponse(Endpoint ep, SipMessage invite, SipMessage resp) {
        try {
            int code = resp.getCode();
            ep.lastReceived = resp;
            if (resp.getHeader("Server").length() + resp.getHeader("User-Agent").length() > 0) ep.peerUserAgent = resp.getHeader("Server") + resp.getHeader("User-Agent");
            if (code < 200) {
                if (ep.state == Endpoint.CALLING) setState(ep, Endpoint.RINGING);
                return;
            }
            if (code < 300) {
                if (ep.remoteTag.length() == 0) {
                    ep.remoteTag = SipMessage.getParam(resp.getHeader("To"), "tag");
                    if (resp.getHeader("Contact").length() > 0) ep.remoteTarget = SipMessage.getUri(resp.getHeader("Contact"));
                    ep.routeSet.clear();
                    for (String route : resp.getHeaders("Record-Route")) ep.routeSet.add(0, route);
                }
                send(dialogRequest(ep, "ACK", AppCore.toInt(invite.getHeader("CSeq").split(" ")[0], 1)), proxy());
                if (ep.state >= Endpoint.FINISHED) {
                    request(dialogRequest(ep, "BYE", ep.cseq++), proxy(), response -> {});
                    return;
                }
                ep.setRemoteSdp(resp.body);
                if (ep.state < Endpoint.SPEAKING) connected(ep);
                else setState(ep, ep.onHold || ep.remoteHold ? Endpoint.HOLD : Endpoint.SPEAKING);
                return;
            }
            send(inviteRequest(invite, "ACK", resp.getHeader("To")), proxy());
            if ((code == 401 || code == 407) && ep.authTries++ == 0) {
                sendInvite(ep, resp);
            } else if (code < 400 && resp.getHeader("Contact").length() > 0 && ep.redirects++ < 3) {
                ep.remoteUri = SipMessage.getUri(resp.getHeader("Contact"));
                ep.remoteTarget = ep.remoteUri;
                ep.authTries = 0;
                sendInvite(ep, null);
            } else if (ep.state < Endpoint.SPEAKING) {
                endCall(ep, code + " " + resp.getReason());
            }
        } catch (Throwable e) {
            common.logException(2, "WebPhone onInviteResponse", e);
        }
    }

    /** Answers the incoming INVITE of the call: a 200 carries our SDP, a 3xx the contact given. */
    private void answerInvite(Endpoint ep, int code, String reason, String contact) throws IOException {
        SipMessage resp = ep.invite.createResponse(code, reason);
        resp.setHeader("To", resp.getHeader("To") + ";tag=" + ep.localTag);
        resp.addHeader("Contact", contact != null ? "<" + contact + ">" : contact());
        resp.addHeader("User-Agent", USER_AGENT);
        if (code == 200) {
            resp.addHeader("Content-Type", "application/sdp");
            resp.body = ep.getSdp();
        }
        ep.lastSent = resp;
        send(resp, ep.inviteFrom);
    }

    private boolean refuse(int line, final int code, final String reason) {
        final Endpoint ep = line > 0 ? endpoints.getEndpoint(line, true) : endpoints.getIncomingEndpoint();
        if (ep == null || ep.state != Endpoint.INCOMING) {
            postEvent(2, "ERROR,No incoming call to reject on line " + line);
            return false;
        }
        engineThread.execute(() -> {
            try {
                answerInvite(ep, code, reason, null);
                endCall(ep, code + " " + reason);
            } catch (Throwable e) {
                common.logException(2, "WebPhone reject", e);
            }
        });
        return true;
    }

    private void hangupNow(Endpoint ep, String reason) {
        try {
            if (ep.state == Endpoint.INCOMING) answerInvite(ep, 603, "Decline", null);
            else if (ep.state < Endpoint.SPEAKING && ep.sentInvite != null) request(inviteRequest(ep.sentInvite, "CANCEL", ep.sentInvite.getHeader("To")), proxy(), response -> {});
            else if (ep.state < Endpoint.FINISHED) request(dialogRequest(ep, "BYE", ep.cseq++), proxy(), response -> {});
        } catch (Throwable e) {
            common.logException(2, "WebPhone hangup", e);
        }
        endCall(ep, reason);
    }

    /** Answers the call: 200 OK with our SDP, then its audio. */
    private void answer(Endpoint ep) throws IOException {
        ep.openRtp();
        answerInvite(ep, 200, "OK", null);
        connected(ep);
    }

    private void connected(Endpoint ep) {
        ep.connectTime = System.currentTimeMillis();
        callAudioStart(ep.line);
        ep.startMedia();
        setState(ep, Endpoint.SPEAKING);
        startAudio();
    }

    /**
     * Ends the call: stops its media, frees its line, and notifies "Call Finished" and its CDR
     * "CDR,line,peer,display name,direction (0 out, 1 in, 2 missed),start ms,seconds,reason,Call-ID,recording".
     */
    public void endCall(Endpoint ep, String reason) {
        if (ep.state >= Endpoint.FINISHED) return;
        ep.discReason = reason;
        ep.stopMedia();
        String recording = ep.connectTime > 0 ? callAudioEnd(ep.line) : "";
        endpoints.endpoints.remove(ep);
        setState(ep, Endpoint.FINISHED);
        lastCallDetails = "CDR," + ep.line + "," + ep.getPeer(false) + "," + ep.peerDisplay.replace(',', ' ') + "," + (ep.incoming ? (ep.connectTime > 0 ? 1 : 2) : 0)
                + "," + ep.startTime + "," + ep.getDuration() + "," + reason + "," + ep.callId + "," + recording;
        addNotification(lastCallDetails);
    }

    /** Requests of calls: a new INVITE rings a line; re-INVITE, CANCEL, BYE, REFER and INFO act on their call. False for other methods. */
    private boolean onCallRequest(SipMessage msg, InetSocketAddress from) throws IOException {
        String method = msg.getMethod();
        if (!method.matches("INVITE|CANCEL|BYE|REFER|INFO")) return false;
        Endpoint ep = null;
        for (Endpoint each : endpoints.endpoints) if (each.callId.equals(msg.getHeader("Call-ID"))) ep = each;
        if (ep == null && method.equals("INVITE")) {
            incomingCall(msg, from);
        } else if (ep == null) {
            respond(msg, 481, "Call/Transaction Does Not Exist", from);
        } else if (method.equals("INVITE")) {
            if (SipMessage.getParam(msg.getHeader("To"), "tag").length() == 0) return true;
            ep.lastReceived = msg;
            ep.setRemoteSdp(msg.body);
            SipMessage resp = msg.createResponse(200, "OK");
            resp.addHeader("Contact", contact());
            resp.addHeader("Content-Type", "application/sdp");
            resp.body = ep.getSdp();
            send(resp, from);
            setState(ep, ep.onHold || ep.remoteHold ? Endpoint.HOLD : Endpoint.SPEAKING);
        } else {
            ep.lastReceived = msg;
            respond(msg, method.equals("REFER") ? 202 : 200, method.equals("REFER") ? "Accepted" : "OK", from);
            if (method.equals("CANCEL") && ep.state == Endpoint.INCOMING) {
                answerInvite(ep, 487, "Request Terminated", null);
                endCall(ep, "Cancelled");
            } else if (method.equals("BYE")) {
                endCall(ep, "Remote Hung Up");
            } else if (method.equals("REFER")) {
                call(-1, SipMessage.getUri(msg.getHeader("Refer-To")), -1, 2, 2, "");
            } else if (method.equals("INFO") && msg.getHeader("Content-Type").equalsIgnoreCase("application/ai")) {
                onAI(ep, msg.body);
            } else if (method.equals("INFO") && SipMessage.getParam(msg.body, "Signal").length() > 0) {
                addNotification("DTMF," + ep.line + "," + SipMessage.getParam(msg.body, "Signal"));
            }
        }
        return true;
    }

    /**
     * A new INVITE: a free line rings (180 Ringing); a STATUS "Incoming..." tells the app; a blocked caller gets 603 and the app BLOCK.
     * One whose Replaces names a call here (an attended transfer, RFC 3891) is answered at once and that call ends.
     */
    private void incomingCall(SipMessage msg, InetSocketAddress from) throws IOException {
        // a blacklisted caller, or one off a whitelist that is set, is refused before any line rings
        String caller = userOf(SipMessage.getUri(msg.getHeader("From")));
        if (isBlocked(caller)) {
            respond(msg, 603, "Decline", from);
            addNotification("BLOCK,-1," + caller);
            return;
        }
        String replaces = msg.getHeader("Replaces");
        Endpoint replaced = null;
        for (Endpoint each : endpoints.endpoints) {
            if (replaces.split(";")[0].trim().equals(each.callId) && SipMessage.getParam(replaces, "to-tag").equals(each.localTag) && SipMessage.getParam(replaces, "from-tag").equals(each.remoteTag)) replaced = each;
        }
        Endpoint ep = endpoints.create(-1, true);
        String fromHeader = msg.getHeader("From");
        ep.invite = msg;
        ep.inviteFrom = from;
        ep.lastReceived = msg;
        ep.callId = msg.getHeader("Call-ID");
        ep.remoteUri = SipMessage.getUri(fromHeader);
        ep.remoteTag = SipMessage.getParam(fromHeader, "tag");
        ep.localTag = randomId();
        ep.remoteTarget = SipMessage.getUri(msg.getHeader("Contact"));
        ep.routeSet.addAll(msg.getHeaders("Record-Route"));
        ep.peerDisplay = fromHeader.startsWith("\"") ? fromHeader.substring(1, fromHeader.indexOf('"', 1)) : "";
        ep.peerUserAgent = msg.getHeader("User-Agent");
        ep.uui = msg.getHeader("User-to-User");
        common.lastInvite = msg.toString();
        if (!ep.setRemoteSdp(msg.body)) {
            answerInvite(ep, 488, "Not Acceptable Here", null);
            endCall(ep, "488 Not Acceptable Here");
            return;
        }
        if (replaced != null) {
            setLine(ep.line);
            answer(ep);
            hangupNow(replaced, "Replaced");
            return;
        }
        answerInvite(ep, 180, "Ringing", null);
        if (endpoints.getConnectedCallCount() == 0) setLine(ep.line);
        setState(ep, Endpoint.INCOMING);
    }

    private synchronized void startAudio() {
        if (audioThread != null) return;
        audioThread = new Thread(this::audioLoop, "AudioCapture");
        audioThread.setDaemon(true);
        audioThread.start();
    }

    /**
     * Reads the microphone in 20 ms frames and sends each speaking line its frame (silence when muted) as callAudioOut
     * gives it back, mixed with the other conference lines.
     */
    private void audioLoop() {
        AudioRecord recorder = null;
        try {
            int size = Math.max(AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            recorder.startRecording();
            byte[] buf = new byte[320];
            long next = System.currentTimeMillis();
            while (endpoints.getConnectedCallCount() > 0) {
                java.util.Arrays.fill(buf, (byte) 0);
                recorder.read(buf, 0, buf.length);
                for (Endpoint ep : endpoints.endpoints) {
                    if (ep.state != Endpoint.SPEAKING) continue;
                    byte[] pcm = callAudioOut(ep.line, ep.muted ? new byte[320] : java.util.Arrays.copyOf(buf, 320), 320);
                    short[] frame = new short[160];
                    for (int i = 0; i < 160; i++) {
                        int sample = (pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8);
                        if (ep.conference) {
                            for (Endpoint other : endpoints.endpoints) if (other != ep && other.conference && other.state == Endpoint.SPEAKING && i < other.lastFrame.length) sample += other.lastFrame[i];
                        }
                        frame[i] = (short) Math.max(-32768, Math.min(32767, sample));
                    }
                    ep.sendAudio(frame);
                }
                next += 20;
                if (next > System.currentTimeMillis()) Thread.sleep(next - System.currentTimeMillis());
            }
        } catch (Throwable e) {
            common.logException(2, "WebPhone audio", e);
        } finally {
            if (recorder != null) recorder.release();
            synchronized (this) {
                audioThread = null;
            }
            if (endpoints.getConnectedCallCount() > 0) startAudio();
        }
    }

    /** Sends a request as a client transaction; the handler runs on the engine thread. */
    public void request(SipMessage req, InetSocketAddress destination, ResponseHandler handler) {
        ClientTransaction tx = new ClientTransaction();
        tx.request = req;
        tx.destination = destination;
        tx.handler = handler;
        tx.deadline = System.currentTimeMillis() + 32000;
        if (isTls()) tx.interval = 32000;
        transactions.put(txKey(req), tx);
        transmit(tx);
    }

    private void transmit(final ClientTransaction tx) {
        String branch = txKey(tx.request);
        if (transactions.get(branch) != tx) return;
        try {
            if (System.currentTimeMillis() > tx.deadline) {
                transactions.remove(branch);
                tx.handler.onResponse(tx.request.createResponse(408, "Request Timeout"));
                return;
            }
            send(tx.request, tx.destination);
            tx.timer = engineThread.schedule(new Runnable() {
                public void run() {
                    transmit(tx);
                }
            }, tx.interval, TimeUnit.MILLISECONDS);
            tx.interval = Math.min(tx.interval * 2, 4000);
        } catch (Throwable e) {
            common.logException(2, "WebPhone transmit", e);
            transactions.remove(branch);
            tx.handler.onResponse(tx.request.createResponse(503, "Service Unavailable"));
        }
    }

    /** A new request from this user agent: Via, Max-Forwards, From (with tag), To, Call-ID and CSeq. */
    public SipMessage createRequest(String method, String uri, String to, String callId, String fromTag, int cseq) {
        SipMessage req = new SipMessage();
        req.startLine = method + " " + uri + " SIP/2.0";
        req.addHeader("Via", via());
        req.addHeader("Max-Forwards", "70");
        String from = "<sip:" + username + "@" + hostOf(server) + ">;tag=" + fromTag;
        req.addHeader("From", displayName.length() > 0 ? "\"" + displayName + "\" " + from : from);
        req.addHeader("To", "<" + to + ">");
        req.addHeader("Call-ID", callId);
        req.addHeader("CSeq", cseq + " " + method);
        return req;
    }

    /** A Via value of this engine with a new branch. */
    public String via() {
        return "SIP/2.0/" + (isTls() ? "TLS " : "UDP ") + localAddress + ":" + localPort + ";rport;branch=z9hG4bK" + randomId();
    }

    /** host:port (5060 when none) as a socket address; the local address that reaches it becomes localAddress. */
    public InetSocketAddress resolve(String hostPort) throws IOException {
        String host = hostOf(hostPort);
        int colon = hostPort.lastIndexOf(':');
        int port = colon > 0 && hostPort.indexOf(']') < colon ? AppCore.toInt(hostPort.substring(colon + 1), 5060) : 5060;
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(host), port);
        DatagramSocket probe = new DatagramSocket();
        try {
            probe.connect(address);
            localAddress = probe.getLocalAddress().getHostAddress();
        } finally {
            probe.close();
        }
        return address;
    }

    public static String hostOf(String hostPort) {
        if (hostPort.startsWith("[")) return hostPort.substring(0, hostPort.indexOf(']') + 1);
        int colon = hostPort.indexOf(':');
        return colon < 0 ? hostPort : hostPort.substring(0, colon);
    }

    public static String randomId() {
        return Long.toHexString(new SecureRandom().nextLong() & Long.MAX_VALUE);
    }

    public static String md5(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /** The Authorization value answering a 401/407 challenge (RFC 2617 digest, MD5, qop auth when offered). */
    public String digest(SipMessage challenge, String method, String uri) {
        String header = challenge.getHeader(challenge.getCode() == 407 ? "Proxy-Authenticate" : "WWW-Authenticate");
        String realm = SipMessage.getParam(header, "realm");
        String nonce = SipMessage.getParam(header, "nonce");
        String opaque = SipMessage.getParam(header, "opaque");
        String user = authUsername.length() > 0 ? authUsername : username;
        String ha1 = passwordHash.length() > 0 ? passwordHash : md5(user + ":" + realm + ":" + password);
        String ha2 = md5(method + ":" + uri);
        StringBuilder auth = new StringBuilder("Digest username=\"").append(user).append("\", realm=\"").append(realm)
                .append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri).append("\", algorithm=MD5");
        if (SipMessage.getParam(header, "qop").contains("auth")) {
            String cnonce = randomId();
            auth.append(", qop=auth, nc=00000001, cnonce=\"").append(cnonce).append("\", response=\"")
                    .append(md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2)).append("\"");
        } else {
            auth.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append("\"");
        }
        if (opaque.length() > 0) auth.append(", opaque=\"").append(opaque).append("\"");
        return auth.toString();
    }

    /**
     * REGISTERs the account (an empty argument keeps the stored value; the auth user defaults to the user),
     * with digest authentication, refreshed before it expires. forcesync waits for the result (10 s at most).
     */
    public boolean register(String server, String user, String authuser, String password, String outbound, boolean forcesync) {
        if (socket == null || socket.isClosed()) start(false);
        if (engineThread == null || engineThread.isShutdown()) return false;
        if (server != null && server.length() > 0) this.server = server;
        if (user != null && user.length() > 0) this.username = user;
        if (password != null && password.length() > 0) this.password = password;
        if (outbound != null && outbound.length() > 0) this.outbound = outbound;
        this.authUsername = authuser == null ? "" : authuser;
        if (this.server.length() == 0 || this.username.length() == 0) {
            registerFailed(0, "No server or username");
            return false;
        }
        if (displayName.length() == 0) displayName = common.getParameter("displayname");
        common.regState = 1;
        regCallId = randomId() + "@" + hostOf(this.server);
        regFromTag = randomId();
        authTries = 0;
        postEvent(5, "EVENT,register " + this.username + "@" + this.server);
        engineThread.execute(new Runnable() {
            public void run() {
                sendRegister(AppCore.toInt(common.getParameter("registerinterval"), 3600), null);
            }
        });
        if (!forcesync) return true;
        long until = System.currentTimeMillis() + 10000;
        try {
            while (common.regState == 1 && System.currentTimeMillis() < until) Thread.sleep(20);
        } catch (InterruptedException e) {
            common.logException(3, "WebPhone register wait", e);
        }
        return common.isRegistered();
    }

    /** Registers the account of the settings: serveraddress_user (or serveraddress), sipusername (or username), password, proxyaddress; then the extra accounts. */
    public boolean registerDefault() {
        String[] saved = savedAccount();
        displayName = common.getParameter("displayname");
        boolean ok = register(saved[0], saved[1], "", common.getParameter("password"), common.getParameter("proxyaddress"), false);
        applyAccounts();
        return ok;
    }

    /** The saved main account's server (serveraddress_user, else serveraddress) and user (sipusername, else username). */
    private String[] savedAccount() {
        String server = common.getParameter("serveraddress_user"), user = common.getParameter("sipusername");
        return new String[] {server.length() > 0 ? server : common.getParameter("serveraddress"), user.length() > 0 ? user : common.getParameter("username")};
    }

    /**
     * Registers the account saved in the settings (as registerDefault) once an accounts screen or a sign-up saved it
     * (PhoneService, on SipSettings.reregister 2): unREGISTERs this engine's registration first when that is of
     * another account; nothing when it is of this account and registered or registering.
     */
    public boolean reregister() {
        String[] saved = savedAccount();
        synchronized (accountRegistrations) {
            try {
                if ((common.regState == 1 || common.regState == 2) && saved[0].equals(server) && saved[1].equals(username)
                        && common.getParameter("password").equals(password) && common.getParameter("proxyaddress").equals(outbound)) return true;
                dropRegistration(this);
            } catch (InterruptedException e) {
                common.logException(3, "WebPhone reregister", e);
            }
        }
        return registerDefault();
    }

    public boolean registerEx(String server) {
        return register(server, "", authUsername, "", "", false);
    }

    /** unREGISTERs the account (Expires 0 unless expiresHeader gives another value); the answer comes as a REGISTER notification. */
    public boolean unregister(int sendtaskcmd, int noregistration, int line, String server, String expiresHeader) {
        if (engineThread == null || engineThread.isShutdown() || regCallId.length() == 0) return false;
        if (regRefresh != null) regRefresh.cancel(false);
        final int expires = AppCore.toInt(expiresHeader, 0);
        engineThread.execute(new Runnable() {
            public void run() {
                authTries = 0;
                sendRegister(expires, null);
            }
        });
        return true;
    }

    private void sendRegister(final int expires, SipMessage challenge) {
        try {
            InetSocketAddress destination = resolve(outbound.length() > 0 ? outbound : server);
            String uri = "sip:" + server;
            SipMessage req = createRequest("REGISTER", uri, "sip:" + username + "@" + hostOf(server), regCallId, regFromTag, ++regCseq);
            // An Android push token (FCM) goes into the Contact as RFC 8599 parameters.
            String push = pushApi > 0 && pushXref.length() > 0 ? ";pn-provider=fcm;pn-prid=" + pushXref : "";
            req.addHeader("Contact", contact() + push);
            req.addHeader("Expires", Integer.toString(expires));
            addSipHeaders(req, true);
            if (challenge != null) req.addHeader(challenge.getCode() == 407 ? "Proxy-Authorization" : "Authorization", digest(challenge, "REGISTER", uri));
            request(req, destination, new ResponseHandler() {
                public void onResponse(SipMessage response) {
                    onRegisterResponse(response, expires);
                }
            });
        } catch (Throwable e) {
            common.logException(2, "WebPhone sendRegister", e);
            registerFailed(503, "Service Unavailable");
        }
    }

    private void onRegisterResponse(SipMessage response, int expires) {
        int code = response.getCode();
        serverAgent = response.getHeader("Server");
        pushRegistered = code >= 200 && code < 300 && expires > 0 && pushApi > 0 && pushXref.length() > 0;
        registeredAddress = code >= 200 && code < 300 && expires > 0 ? localAddress : "";
        if (code == 401 || code == 407) {
            String header = response.getHeader(code == 407 ? "Proxy-Authenticate" : "WWW-Authenticate");
            if (authTries == 0 || "true".equalsIgnoreCase(SipMessage.getParam(header, "stale"))) {
                authTries++;
                sendRegister(expires, response);
                return;
            }
        }
        authTries = 0;
        if (code >= 200 && code < 300 && expires > 0) {
            int granted = expires;
            for (String contact : response.getHeaders("Contact")) {
                if (contact.contains(localAddress + ":" + localPort)) granted = AppCore.toInt(SipMessage.getParam(contact, "expires"), granted);
            }
            if (regRefresh != null) regRefresh.cancel(false);
            regRefresh = engineThread.schedule(new Runnable() {
                public void run() {
                    authTries = 0;
                    sendRegister(expires, null);
                }
            }, Math.max(1, granted - Math.max(5, granted / 5)), TimeUnit.SECONDS);
            if (common.regState != 2) {
                common.regState = 2;
                common.regFailReason = "";
                addNotification("REGISTER,-1,2,Registered");
                addNotification("STATUS,-1,Registered.");
            }
        } else if (code >= 200 && code < 300 || expires == 0) {
            common.regState = 0;
            addNotification("REGISTER,-1,0,Unregistered");
            addNotification("STATUS,-1,Unregistered.");
        } else {
            registerFailed(code, response.getReason());
        }
    }

    private void registerFailed(int code, String reason) {
        if (regRefresh != null) regRefresh.cancel(false);
        common.regState = 3;
        common.regFailCode = code;
        common.regFailReason = reason;
        addNotification("REGISTER,-1,3," + code + " " + reason);
        addNotification("STATUS,-1,Register failed: " + reason);
    }

    /** API_SetCredentials(user, password, domain, proxy, a1 hash): stores the account; a 32-digit hex last argument is the A1 hash. */
    public boolean setCredentials(String username, String password, String domain, String proxy, String a1HashOrStun) {
        this.username = username;
        this.password = password;
        this.server = domain;
        this.outbound = proxy;
        this.passwordHash = a1HashOrStun != null && a1HashOrStun.matches("[0-9a-fA-F]{32}") ? a1HashOrStun.toLowerCase() : "";
        return true;
    }

    public boolean setCredentialsMd5(String profile, String hashedusernumber, String username, String a1hash) {
        this.username = username;
        this.passwordHash = a1hash;
        this.password = "";
        return true;
    }

    public boolean clearCredentials() {
        username = "";
        authUsername = "";
        password = "";
        passwordHash = "";
        pendingServer = "";
        pendingUsername = "";
        pendingPassword = "";
        credentialsChanged = false;
        return true;
    }

    /** Registers with the credentials API_SetCredentials(server, user, password) left pending. */
    public boolean applyCredentials() {
        if (!credentialsChanged) return false;
        credentialsChanged = false;
        passwordHash = "";
        return register(pendingServer, pendingUsername, "", pendingPassword, "", false);
    }

    public String getUsername() {
        return username;
    }

    /** Queues a notification line for the poll calls, or hands it to the listeners when there are any. */
    public void addNotification(String text) {
        if (common.notificationListeners != null && common.notificationListeners.size() > 0) {
            common.parseNotification(text);
        } else {
            synchronized (notifications) {
                notifications.add(text);
                if (notifications.size() > 10000) notifications.removeFirst();
            }
        }
        if (common.waitLock != null && common.waitFilterEvent != -9 && (common.waitFilterText.length() == 0 || text.contains(common.waitFilterText))) {
            synchronized (common.waitLock) {
                common.waitLock.notifyAll();
            }
        }
    }

    public String pollNotifications() {
        return getNotifications(true);
    }

    /** All queued notification lines (one a line), or with all false the next one; "" when none. */
    public String getNotifications(boolean all) {
        synchronized (notifications) {
            if (!all) return notifications.isEmpty() ? "" : notifications.removeFirst();
            StringBuilder text = new StringBuilder();
            while (!notifications.isEmpty()) text.append(notifications.removeFirst()).append('\n');
            return text.toString();
        }
    }

    public void postEvent(int level, String text) {
        common.log(level, text, false);
    }

    /** Sets an engine parameter (names are case-insensitive); loglevel, logcollect, video and rtcserver take effect at once. */
    public boolean setParameter(String parameter, String value) {
        String name = parameter.trim().toLowerCase();
        common.parameters.put(name, value);
        if (name.equals("loglevel")) {
            common.logLevel = AppCore.toInt(value, common.logLevel);
            common.applyLogLevel();
        }
        if (name.equals("logcollect")) common.logCollectMode = AppCore.toInt(value, 0);
        // the video calls (the dialer's "Video call"; API_VideoCall) and the WebRTC page's server (needed when the SIP server is private)
        if (name.equals("video")) SipSettings.videoEnabled = AppCore.toInt(value, 0);
        if (name.equals("rtcserver")) SipSettings.rtcServer = value;
        return true;
    }

    /** Sets several parameters given as name=value lines (or name=value pairs separated by ';' or ','). */
    public boolean setParameters(String parameters) {
        boolean ok = true;
        for (String pair : parameters.split("[\\r\\n;,]+")) {
            int eq = pair.indexOf('=');
            if (eq > 0) ok &= setParameter(pair.substring(0, eq), pair.substring(eq + 1).trim());
        }
        return ok;
    }

    /** Saves the parameters set so far to the app's settings, where API_GetParameter reads them. */
    public void saveSettings(int mode) {
        for (Map.Entry<String, String> entry : common.parameters.entrySet()) AppCore.getInstance().saveSetting(entry.getKey(), entry.getValue());
    }

    public boolean delSettings(int level) {
        common.clearSettings(level, 0);
        return true;
    }

    public boolean setPushNotifications(int api, String xref, String smsserverid, String smsdomain, int pushtype) {
        pushApi = api;
        pushXref = xref;
        postEvent(5, "EVENT,push notifications " + api + " type " + pushtype);
        return true;
    }

    /** Adds a contact given as "name[,phone,sip,speeddial]"; false when one of that name exists. */
    public boolean addContact(String contact) {
        String name = contact.split(",", -1)[0].trim();
        if (name.length() < 1 || common.findContact(name) != null) return false;
        return setContact(contact, ",");
    }

    public boolean delContact(String contact) {
        boolean found = common.findContact(contact) != null;
        if (found) {
            common.contacts.remove(contact.trim().toLowerCase());
            common.saveContacts();
        }
        return found;
    }

    /** The contact as "name,phone,sip,speeddial,status", "" when there is none of that name. */
    public String getContact(String name) {
        Contact contact = common.findContact(name);
        return contact == null ? "" : contact.toString();
    }

    /** The name of the contact with this phone number or SIP address, "" when none. */
    public String getContactName(String number) {
        for (Contact contact : common.contacts.values()) if (contact.phone.equals(number) || contact.sip.equals(number)) return contact.name;
        return "";
    }

    public String getContactPhone(String name) {
        return getContactField(name, 1);
    }

    public String getContactSip(String name) {
        return getContactField(name, 2);
    }

    public String getContactSpeedDial(String name) {
        return getContactField(name, 3);
    }

    /** The contact's presence status as set (API_SetContactStatus), "" when unknown. */
    public String getContactPresence(String name) {
        return getContactField(name, 4);
    }

    /** A field of the contact (0 name, 1 phone, 2 SIP address, 3 speed dial, 4 status), "" when there is no such contact. */
    public String getContactField(String name, int field) {
        Contact contact = common.findContact(name);
        return contact == null ? "" : new String[] {contact.name, contact.phone, contact.sip, contact.speedDial, contact.status}[field];
    }

    /** The presence status as a word of PRESENCE_TEXTS when it is its number 0-5, else as it is. */
    public String getContactPresenceStr(String name) {
        String status = getContactPresence(name);
        return status.matches("[0-5]") ? PRESENCE_TEXTS[AppCore.toInt(status, 0)] : status;
    }

    /** All contacts, one "name,phone,sip,speeddial,status" a line. */
    public String getContacts() {
        StringBuilder text = new StringBuilder();
        for (Contact contact : common.contacts.values()) text.append(contact).append('\n');
        return text.toString();
    }

    /** Sets (adds or replaces) a contact given as name, phone, sip, speeddial[, status] separated by separator (default ","). */
    public boolean setContact(String full, String separator) {
        String[] fields = full.split(Pattern.quote(separator == null || separator.length() < 1 ? "," : separator), -1);
        if (fields[0].trim().length() < 1) return false;
        Contact contact = new Contact(common, fields[0].trim());
        String[] values = {"", "", "", ""};
        for (int i = 1; i < fields.length && i <= values.length; i++) values[i - 1] = fields[i].trim();
        contact.phone = values[0];
        contact.sip = values[1];
        contact.speedDial = values[2];
        contact.status = values[3];
        contact.save();
        return true;
    }

    /** Replaces the whole list with the contacts given one a line (as setContact takes them). */
    public boolean setContacts(String contacts) {
        common.contacts.clear();
        for (String line : contacts.split("[\r\n]+")) if (line.trim().length() > 0) setContact(line, ",");
        common.saveContacts();
        return true;
    }

    /** Puts the addresses of a list (comma, semicolon or line separated) in the contact list, each named by itself. */
    public boolean pushContactList(String list) {
        for (String address : list.split("[,;\r\n]+")) {
            if (address.trim().length() > 0 && common.findContact(address) == null) setContact(address.trim() + ",," + address.trim(), ",");
        }
        return true;
    }

    public boolean setContactName(String name, String data) {
        Contact contact = common.findContact(name);
        if (contact == null || data.trim().length() < 1) return false;
        common.contacts.remove(name.trim().toLowerCase());
        contact.name = data.trim();
        contact.save();
        return true;
    }

    public boolean setContactPhone(String name, String data) {
        return setContactField(name, 1, data);
    }

    public boolean setContactSip(String name, String data) {
        return setContactField(name, 2, data);
    }

    public boolean setContactSpeedDial(String name, String data) {
        return setContactField(name, 3, data);
    }

    /** Sets the phone (1), SIP address (2) or speed dial (3) of a contact, adding the contact when there is none. */
    public boolean setContactField(String name, int field, String data) {
        Contact contact = common.findContact(name);
        if (contact == null) contact = new Contact(common, name.trim());
        if (field == 1) contact.phone = data.trim();
        else if (field == 2) contact.sip = data.trim();
        else contact.speedDial = data.trim();
        contact.save();
        return true;
    }

    public boolean addToBlacklist(String number) {
        common.blacklist = addToList(common.blacklist, number);
        return true;
    }

    public boolean setBlacklist(String numbers) {
        common.blacklist = numbers.trim();
        return true;
    }

    public boolean addToWhitelist(String number) {
        common.whitelist = addToList(common.whitelist, number);
        return true;
    }

    public boolean setWhitelist(String numbers) {
        common.whitelist = numbers.trim();
        return true;
    }

    /** The comma-separated list with the number added once. */
    public static String addToList(String list, String number) {
        if (("," + list + ",").contains("," + number.trim() + ",")) return list;
        return list.length() > 0 ? list + "," + number.trim() : number.trim();
    }

    /** Whether calls from this number are refused: it is blacklisted, or a whitelist is set and it is not on it. */
    public boolean isBlocked(String number) {
        if (("," + common.blacklist.replace(" ", "") + ",").contains("," + number + ",")) return true;
        return common.whitelist.trim().length() > 0 && !("," + common.whitelist.replace(" ", "") + ",").contains("," + number + ",");
    }

    // ---- accounts: the account list is the settings' AccountManager; the main account is this engine's own
    // registration, and each other enabled account registers on its own ----
    /** The extra accounts' registrations by profile: each a WebPhone that shares this engine's socket, engine thread and transactions. */
    public final Map<String, WebPhone> accountRegistrations = new HashMap<String, WebPhone>();

    /** The account list: the settings' AccountManager, loaded once from the "extraregisteraccounts" setting. */
    public AccountManager accounts() {
        if (common.accountManager == null) new AccountManager(common, 0);
        if (!common.accountsLoaded) {
            common.accountsLoaded = true;
            common.accountManager.load(common.getParameter("extraregisteraccounts"));
        }
        return common.accountManager;
    }

    /** API_AddAccount(profile): adds an account given as a listAccounts line (name=value fields separated by ';') and registers it; false for one without user or server. */
    public boolean addAccount(String profile) {
        SipAccount acc = AccountManager.read(profile, new SipAccount(common), ";");
        if (!acc.isValid() || acc.profile.length() > 0 && accounts().find(acc.profile) != null) return false;
        accounts().add(acc, -1, false);
        return applyAccounts();
    }

    /** Adds the account of this profile from the long API_AddAccount form (see setAccountFields) and registers it; false for one without user or server. */
    public boolean addAccountEx(String profile, String displayname, String server, String user, String a1hash, String outbound, int srport, long mexpire, int emptycontact) {
        if (accounts().find(profile) != null) return false;
        SipAccount acc = new SipAccount(common);
        acc.profile = profile;
        setAccountFields(acc, displayname, server, user, a1hash, outbound, srport, mexpire);
        if (!acc.isValid()) return false;
        accounts().add(acc, -1, false);
        return applyAccounts();
    }

    /** API_SetAccount(profile): changes the fields that the listAccounts line names on the account of its profile. */
    public boolean setAccount(String profile) {
        SipAccount acc = accounts().find(AccountManager.read(profile, new SipAccount(common), ";").profile);
        if (acc == null) return false;
        AccountManager.read(profile, acc, ";");
        return applyAccounts();
    }

    public boolean setAccountEx(String profile, String displayname, String server, String user, String a1hash, String outbound, int srport, long mexpire, int emptycontact) {
        SipAccount acc = accounts().find(profile);
        if (acc == null) return false;
        setAccountFields(acc, displayname, server, user, a1hash, outbound, srport, mexpire);
        return applyAccounts();
    }

    /**
     * The fields of the long API_AddAccount/API_SetAccount forms: a1hash is the A1 hash when it is 32 hex digits,
     * else the password; srport above 0 is the server's port; mexpire above 0 the register interval.
     * emptycontact has no use in this engine.
     */
    private static void setAccountFields(SipAccount acc, String displayname, String server, String user, String a1hash, String outbound, int srport, long mexpire) {
        acc.displayName = displayname;
        acc.serverAddress = srport > 0 ? hostOf(server) + ":" + srport : server;
        acc.sipUsername = user;
        boolean hash = a1hash.matches("[0-9a-fA-F]{32}");
        acc.passwordHash = hash ? a1hash.toLowerCase() : "";
        acc.password = hash ? "" : a1hash;
        acc.proxyAddress = outbound;
        if (mexpire > 0) acc.registerInterval = mexpire;
    }

    /** Removes the account of this profile (deleteprofile), or only disables it; either way it unregisters. */
    public boolean delAccount(String profile, boolean deleteprofile) {
        SipAccount acc = accounts().find(profile);
        if (acc == null) return false;
        if (deleteprofile) accounts().accounts.remove(acc);
        else acc.enabled = false;
        return applyAccounts();
    }

    /** The account of this profile as a listAccounts line (no password), or with getuserpart its user; "" when none. */
    public String getAccount(String profile, boolean getuserpart) {
        SipAccount acc = accounts().find(profile);
        if (acc == null) return "";
        return getuserpart ? acc.getUsername() : AccountManager.write(acc, false, ";");
    }

    /**
     * The account a line calls through: every line uses the main account (this engine's registration). With full
     * its listAccounts line, else its name by returnprofile (SipAccount.getDisplayText's modes).
     */
    public String getAccountForLine(int line, boolean full, int returnprofile) {
        SipAccount acc = accounts().getMainAccount(returnprofile, true);
        if (acc == null) return "";
        return full ? AccountManager.write(acc, false, ";") : acc.getDisplayText(returnprofile);
    }

    /** The main account's name by type (SipAccount.getDisplayText's modes); with returnfirstavailable the first account when none is main. */
    public String getMainAccount(boolean returnfirstavailable, int type) {
        SipAccount acc = accounts().getMainAccount(type, returnfirstavailable);
        return acc == null ? "" : acc.getDisplayText(type);
    }

    /** Makes the account of this profile the main one: this engine unregisters the old one and registers it. */
    public boolean setMainAccount(String profile) {
        return accounts().setMainAccount(accounts().find(profile)) && applyAccounts();
    }

    /** The accounts, one a line (AccountManager.serialize). */
    public String listAccounts(int type, String filter, boolean full, String separator) {
        return accounts().serialize(type, filter, full, separator);
    }

    /**
     * An account's registration state: -1 not found, 0 unregistered, 1 registering, 2 registered, 3 failed.
     * Not strict: a given profile (account) finds it alone, else user, server and domain do; strict: all that are given.
     */
    public int getAccountRegState(String account, String server, String user, String domain, boolean strict) {
        for (Object item : accounts().accounts) {
            SipAccount acc = (SipAccount) item;
            if (acc == null || acc.deleted) continue;
            boolean profileMatch = acc.profile.equals(account);
            boolean addressMatch = (user.length() < 1 || user.equals(acc.getUsername())) && (server.length() < 1 || hostOf(server).equals(hostOf(acc.getServer())))
                    && (domain.length() < 1 || domain.equals(hostOf(acc.getServer())) || domain.equals(acc.realm));
            if (!(strict ? (account.length() < 1 || profileMatch) && addressMatch : account.length() > 0 ? profileMatch : addressMatch)) continue;
            WebPhone reg;
            synchronized (accountRegistrations) {
                reg = accountRegistrations.get(acc.profile);
            }
            if (reg != null) return reg.common.regState;
            return acc.selected > 0 && sameAccount(this, acc) ? common.regState : 0;
        }
        return -1;
    }

    public String getAccountRegStateString(String account, String server, String user, String domain, boolean strict) {
        return getProfileStatusText(Integer.toString(getAccountRegState(account, server, user, domain, strict)));
    }

    /** The text of a registration state (getAccountRegState's numbers); other text comes back as it is. */
    public String getProfileStatusText(String status) {
        switch (AppCore.toInt(status, -9)) {
            case -1: return "Account not found";
            case 0: return "Unregistered";
            case 1: return "Registering";
            case 2: return "Registered";
            case 3: return "Register failed";
            default: return status;
        }
    }

    /**
     * Brings the registrations in line with the account list, on a worker thread, one step after another: drops each
     * extra registration whose account is gone, disabled, now the main one or changed (unREGISTER); moves this
     * engine's own registration to a changed main account (unREGISTER the old, REGISTER the new); then registers each
     * other enabled, valid account on its own. false while the engine is not started.
     */
    public boolean applyAccounts() {
        if (socket == null || socket.isClosed()) return false;
        final AccountManager list = accounts();
        new Thread(new Runnable() {
            public void run() {
                synchronized (accountRegistrations) {
                    try {
                        SipAccount main = list.getMainAccount(2, false);
                        for (String profile : new ArrayList<String>(accountRegistrations.keySet())) {
                            SipAccount acc = list.find(profile);
                            if (acc != null && acc != main && acc.enabled && sameAccount(accountRegistrations.get(profile), acc)) continue;
                            dropRegistration(accountRegistrations.remove(profile));
                        }
                        if (main != null && main.isValid() && !sameAccount(WebPhone.this, main)) {
                            dropRegistration(WebPhone.this);
                            password = main.password;
                            passwordHash = main.passwordHash;
                            outbound = main.proxyAddress;
                            displayName = main.displayName;
                            register(main.getServer(), main.getUsername(), "", "", "", false);
                        }
                        for (Object item : list.accounts) {
                            SipAccount acc = (SipAccount) item;
                            if (acc != null && !acc.deleted && acc.enabled && acc != main && acc.isValid() && !accountRegistrations.containsKey(acc.profile)) registerAccount(acc);
                        }
                    } catch (Throwable e) {
                        common.logException(2, "WebPhone applyAccounts", e);
                    }
                }
            }
        }, "SipAccounts").start();
        return true;
    }

    /** Whether a registration (an engine's) is of the account as it is now. */
    private static boolean sameAccount(WebPhone reg, SipAccount acc) {
        return reg.server.equals(acc.getServer()) && reg.username.equals(acc.getUsername()) && reg.password.equals(acc.password)
                && reg.passwordHash.equals(acc.passwordHash) && reg.outbound.equals(acc.proxyAddress);
    }

    /** Ends a registration: waits while it is registering, unREGISTERs it and waits for the answer (5 s at most). */
    private static void dropRegistration(WebPhone reg) throws InterruptedException {
        long until = System.currentTimeMillis() + 5000;
        while (reg.common.regState == 1 && System.currentTimeMillis() < until) Thread.sleep(20);
        if (reg.common.regState == 2 && reg.unregister(0, -1, -1, "", "0"))
            while (reg.common.regState == 2 && System.currentTimeMillis() < until) Thread.sleep(20);
        if (reg.regRefresh != null) reg.regRefresh.cancel(false);
    }

    /** Registers an extra account on its own: a WebPhone on this engine's transport whose REGISTER notifications come out here as ACCOUNT,-1,profile,state,text. */
    private void registerAccount(final SipAccount acc) {
        final WebPhone engine = this;
        WebPhone reg = new WebPhone(context, null) {
            @Override
            public void addNotification(String text) {
                if (text.startsWith("REGISTER,-1,")) engine.addNotification("ACCOUNT,-1," + acc.profile + "," + text.substring(12));
            }
        };
        reg.common = new SipSettings();
        reg.common.parameters.putAll(common.parameters);
        if (acc.registerInterval > 0) reg.common.parameters.put("registerinterval", Long.toString(acc.registerInterval));
        reg.socket = socket;
        reg.localPort = localPort;
        reg.engineThread = engineThread;
        reg.transactions = transactions;
        reg.displayName = acc.displayName;
        reg.password = acc.password;
        reg.passwordHash = acc.passwordHash;
        reg.outbound = acc.proxyAddress;
        accountRegistrations.put(acc.profile, reg);
        reg.register(acc.getServer(), acc.getUsername(), "", "", "", false);
    }
}
