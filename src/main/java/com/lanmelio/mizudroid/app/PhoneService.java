package com.lanmelio.mizudroid.app;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.text.TextUtils;
import android.telephony.TelephonyManager;

import com.lanmelio.mizudroid.sipstack.SipSettings;
import com.lanmelio.mizudroid.sipstack.SipStack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import lib.core.AccountInfo;
import lib.core.AppCore;
import lib.core.FtpUploader;

/**
 * The background service that owns the SIP stack and the app's shared lists.
 */
public class PhoneService extends Service {
    public static PhoneService instance = null;
    public static boolean serviceStarted = false;
    /** The SIP stack, created and started with the service. */
    public SipStack sipStack = null;
    /** Runs checkReregister. */
    public Timer reregisterTimer = null;
    /** Calls, newest first; each a List of String: name, number, start ms, type, duration, recording, account, -, server, display name. */
    public static List callHistory = new ArrayList();
    /** Comma-separated numbers the call log is limited to; "" shows all. */
    public static String callLogNumberFilter = "";
    public static boolean callLogActive = false;
    public static List recents = new ArrayList();
    public static boolean recentsNeedReload = true;
    public static List quickAccessList = new ArrayList();
    public static Map presences = new HashMap();
    public static boolean phoneVisible = false;
    public static boolean phoneOpenedFirst = false;
    public static boolean inCall = false;
    public static long phoneShowTime = 0;
    public static long lastCallClickTime = 0;

    /** Makes sure the SIP settings are loaded (before e.g. SipSettings.voicemailNumber is read). */
    public static void ensureSettings() {
        // the engine parameter (or app setting) "voicemailnum", as the server or provisioning gave it
        if (SipSettings.voicemailNumber == null || SipSettings.voicemailNumber.length() < 1) SipSettings.voicemailNumber = SipSettings.getInstance().getParameter("voicemailnum");
    }

    /** True when calls may go over VoIP (settings and network allow it). */
    public static boolean isVoipEnabled() {
        return AccountInfo.useVoip > 0 && getVoipLevel() >= 0;
    }

    /** The network's VoIP quality: -1 none, 0 poor, 1 fair, 2 good. */
    public static int getVoipLevel() {
        Context ctx = AppCore.getInstance().context;
        NetworkInfo network = ctx == null ? null : ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) return -1;
        if (network.getType() != ConnectivityManager.TYPE_MOBILE) return 2;
        // 2G data (GPRS, EDGE, CDMA, 1xRTT, iDEN) is poor for VoIP; 3G and later are fair
        switch (network.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS: case TelephonyManager.NETWORK_TYPE_EDGE: case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT: case TelephonyManager.NETWORK_TYPE_IDEN:
                return 0;
            default:
                return 1;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        serviceStarted = true;
        AppCore.getInstance().context = getApplicationContext();
        AppCore.getInstance().log(3, "EVENT, phoneservice created");
        try {
            sipStack = SipStack.GetSipStack(this, this);
            sipStack.API_Init(this, this);
            sipStack.API_Start();
            // presences, busy lamps and chats from the stack's notifications
            sipStack.API_SetNotificationListener(new PhoneNotificationListener(this));
            // the main account of the saved settings (serveraddress_user, sipusername/username, password, proxyaddress, displayname)
            sipStack.API_Register();
            reregisterTimer = new Timer("reregister", true);
            reregisterTimer.schedule(new TimerTask() {
                public void run() {
                    checkReregister();
                }
            }, 1000, 1000);
        } catch (Throwable e) {
            AppCore.getInstance().logException(1, "phoneservice start sipstack", e);
        }
    }

    /**
     * SipSettings.reregister's reader, each second: 2 (an accounts screen saved the main account) or a sign-up's
     * saved credentials (Settings.newAccountReady) register the saved account at once, not at the next start.
     */
    public void checkReregister() {
        try {
            SipSettings settings = sipStack.GetCommonObj();
            if (settings.reregister != 2 && !Settings.newAccountReady) return;
            settings.reregister = 0;
            Settings.newAccountReady = false;
            AppCore.getInstance().log(3, "EVENT, phoneservice registers the saved account");
            sipStack.GetPhone().reregister();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phoneservice checkReregister", e);
        }
    }

    @Override
    public void onDestroy() {
        if (reregisterTimer != null) reregisterTimer.cancel();
        if (sipStack != null) sipStack.API_Stop();
        serviceStarted = false;
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /** Re-reads the call history from its file (one call a line, fields separated by tabs). */
    public void refresh() {
        File file = new File(getFilesDir(), "callhistory.txt");
        if (!file.exists()) return;
        List history = new ArrayList();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                history.add(new ArrayList(Arrays.asList(line.split("\t", -1))));
            }
            callHistory = history;
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phoneservice refresh", e);
        }
    }

    /** Writes the call history to its file, in the form refresh reads. */
    public static void saveCallHistory(Context ctx) {
        try (FileWriter writer = new FileWriter(new File(ctx.getFilesDir(), "callhistory.txt"))) {
            for (Object entry : callHistory) writer.write(TextUtils.join("\t", (List) entry) + "\n");
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phoneservice saveCallHistory", e);
        }
    }
    public static boolean contactsListActive = false;
    public static boolean contactEditorVisible = false;
    /** Set by a screen that opens the contacts tab to pick a number; pickAction says what for (chat, transfer ...). */
    public static boolean pickMode = false;
    public static String pickAction = "";
    /** Set when AppCore.contactList changed and must be stored. */
    public static boolean contactListChanged = false;
    /** Contacts added lately: each a List of String: name, number, timestamp, "", "", "". */
    public static ArrayList<List<String>> contactCache = new ArrayList<List<String>>();
    /** The contact sync's upload thread (FtpUploader). */
    public Thread uploadThread = null;
    /** True while an accounts screen is in front. */
    public static boolean accountsOpen = false;
    /** elapsedRealtime of the last screen resume. */
    public static long lastResumeTime = 0;
    /** elapsedRealtime of the last touch or key on a screen. */
    public static long lastUserInteractionTime = 0;
    /** Data loaded from the named store (AppCore.loadStore). */
    public static Object storeData = null;
    /** Registration interval in seconds. */
    public long registerInterval = 0;

    /** Frees memory when a screen is asked to trim (tag = the screen). */
    public void handleTrimMemory(int level, String tag) {
        AppCore.getInstance().log(3, "EVENT, trim memory " + level + " from " + tag);
        // running low: the recents list goes, the dialer reads it again when shown
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            recents = new ArrayList();
            recentsNeedReload = true;
        }
    }
    /** True while a sign-up screen is in front. */
    public static boolean activityOpen = false;
    /** Set once a sign-up screen was opened. */
    public static boolean newUserRegStarted = false;

    /** Opens the contacts tab of TabAct for a result: the number picked for action (transfer, chat ...) comes back to from's onActivityResult. */
    public static void startPick(Activity from, String action) {
        pickMode = true;
        pickAction = action;
        TabAct.selectedTab = "contacts";
        from.startActivityForResult(new Intent(from, TabAct.class), 1);
    }

    public static PhoneService getInstance() {
        return instance;
    }

    /** The device id sent with a sign-up (named so as not to clash with Context.getDeviceId()). */
    public String getDeviceIdString() {
        String id = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
