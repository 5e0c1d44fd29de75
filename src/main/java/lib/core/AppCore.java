package lib.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanmelio.mizudroid.app.Phone;
import com.lanmelio.mizudroid.app.PhoneService;
import com.lanmelio.mizudroid.app.R;
import com.lanmelio.mizudroid.sipstack.SipSettings;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's singleton helper: logging, settings, screen styling and the phone service start.
 * Every screen reaches it through getInstance().
 */
public class AppCore {
    // members: dialer, call log, tab host
    /** Busy-lamp states by number; each value a List whose [0] is the state. */
    public Map blfStates = new HashMap();
    /** The progress dialog on screen, if any. */
    public Dialog progress = null;

    /** True on small screens (screen layout size SMALL). */
    public static boolean isSmallDevice(Context ctx) {
        return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    /** True when the grey/green theme (22) is chosen. */
    public boolean isTheme22() {
        return getIntSetting(SipSettings.defaultTheme, "theme", false) == 22;
    }

    /** Gives a screen area the theme's background (mode 0: dialer areas). */
    public void applyBackground(Context ctx, View view, int mode) {
        if (isTheme22()) view.setBackgroundColor(ContextCompat.getColor(ctx, R.color.dialer_background_22));
    }

    /** Gives a text field the theme's text colour. */
    public static void styleTextView(int mode, Context ctx, TextView view, boolean reserved) {
        if (getInstance().isTheme22()) view.setTextColor(ContextCompat.getColor(ctx, R.color.text_color_white_22));
    }

    /** Gives a button the theme's background (mode 0: a key, 1: the call button). */
    public void styleButton(Context ctx, View button, int mode) {
        if (isTheme22()) button.setBackgroundColor(ContextCompat.getColor(ctx, R.color.dialer_background_22));
    }

    /** Gives the whole dialer the theme's background. */
    public void styleDialpad(Phone phone) {
        if (isTheme22()) phone.mainView.setBackgroundColor(ContextCompat.getColor(phone.getActivity(), R.color.dialer_background_22));
    }

    /** Marks the recents and quick-access lists for reloading (the dialer's PopulateTask reloads them). */
    public void refreshLists() {
        PhoneService.recentsNeedReload = true;
    }

    public void hideProgress(Context ctx) {
        if (progress != null) progress.dismiss();
    }

    /** The clock of the click debounces, in ms. */
    public static long getTime() {
        return SystemClock.elapsedRealtime();
    }

    /** Opens a URL in the browser. */
    public void openUrl(Context ctx, String url) {
        ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Opens a web page inside the app, with a title. */
    public void openWebPage(Context ctx, String url, String title) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Dials a number with the phone's own dialer; "[#]" separates an access prefix from the number. */
    public void dialNative(Context ctx, String number) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void sendNativeSms(Context ctx, String source, String number, boolean reserved) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String normalizeNumber(String number) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean canUseVoip(Context ctx) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isVideoCallEnabled() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isBlfEnabled() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The text shown for a busy-lamp state. */
    public String getBlfHint(String state) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The drawable name of a busy-lamp state. */
    public String getBlfImage(String state) {
        throw new UnsupportedOperationException("not written yet");
    }
    public static AppCore instance = null;
    /** The application context, set by initActivity and startPhoneService; settings need it. */
    public Context context = null;
    /** The activity that last called initActivity. */
    public Context currentActivity = null;
    public static boolean tabHostAttachFailed = false;

    public static AppCore getInstance() {
        if (instance == null) instance = new AppCore();
        return instance;
    }

    public void log(int level, String msg) {
        Log.v("LOG", level + ", " + msg);
    }

    public void logEvent(String msg, int level) {
        log(level, msg);
    }

    public void logException(int level, String where, Throwable e) {
        Log.v("EXCEPTION", level + ", " + where, e);
    }

    /** A string setting, "" when unset or when no context is known yet. */
    public String getSetting(String key, boolean reserved) {
        if (context == null) return "";
        String value = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString(key, "");
        return value == null ? "" : value;
    }

    public int getIntSetting(int def, String key, boolean reserved) {
        return toInt(getSetting(key, reserved), def);
    }

    public static int toInt(String text, int def) {
        try { return Integer.parseInt(text.trim()); } catch (Throwable e) { return def; }
    }

    public static long toLong(String text, long def) {
        try { return Long.parseLong(text.trim()); } catch (Throwable e) { return def; }
    }

    public static String formatDate(long time) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(time));
    }

    /** Remembers the screen being set up and the application context. */
    public void initActivity(Context ctx, String reason) {
        currentActivity = ctx;
        if (ctx != null) context = ctx.getApplicationContext();
    }

    public void startPhoneService(Context ctx, String reason) {
        log(3, "EVENT, start phone service: " + reason);
        context = ctx.getApplicationContext();
        ctx.startService(new Intent(ctx, PhoneService.class));
    }
    // members: contacts
    /** -1 once both contacts permissions are granted. */
    public static int contactsPermissionState = 0;
    /** Set once the contacts permission was requested. */
    public static boolean contactsPermissionAsked = false;
    /** The app's own contact list (when getContactListMode() > 0): id -> name, numbers, types and 9 more fields. */
    public static Map<String, List<String>> contactList = new HashMap<String, List<String>>();
    /** Names of SIP URIs and numbers, as the contact editor saved them. */
    public static Map<String, String> contactNames = new HashMap<String, String>();

    /** The contact's app (SIP) addresses: rows of [uri, data row id]. */
    public static String[][] getAppPhones(String contactId) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The contact's phone numbers in the system phonebook: rows of [number, type, data row id]. */
    public static String[][] getSystemPhones(String contactId) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The contact's phone numbers: rows of [number, type as int text, data row id]. */
    public static String[][] getContactPhones(String contactId) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The contact's SIP URIs: rows of [uri, data row id]. */
    public static String[][] getContactSipUris(String contactId) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Reads the phonebook again into ContactsList.contactEntries ("name[ID_]id"), after the search text, sort and filter settings. */
    public void reloadPhonebook(String filter) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The chat action (chat, sms ...) that suits this number. */
    public static String getChatAction(String number) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static long getDeviceId() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isNumeric(String text) {
        return text != null && text.matches("[0-9]+");
    }

    public static long getTimestamp() {
        return System.currentTimeMillis();
    }

    /** Whether contacts can be filtered by online state (presence). */
    public boolean isOnlineFilterSupported() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Shows an alert with a title and a message. */
    public void showAlert(Context ctx, String title, String message, boolean reserved) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String encryptText(String text, String key) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** 1 when the contacts permission is asked for at run time (API 23 and up), else 0. */
    public int getContactsPermissionMode() {
        return SipSettings.getApiLevel() >= 23 ? 1 : 0;
    }

    public boolean wasContactsPermissionAsked() {
        return contactsPermissionAsked;
    }

    public void storeContactName(String number, String name) {
        contactNames.put(number, name);
    }

    /** Whether the text is a phone number: digits and dial characters, plus the extra characters allowed. */
    public boolean isPhoneNumber(String text, char[] extraAllowed) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** 0: contacts live in the system phonebook; above 0: in the app's own list (contactList). */
    public int getContactListMode() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Gives a button the app's look (the contact editor's buttons). */
    public void styleButton(Activity activity, Button button) {
        if (isTheme22()) button.setBackgroundColor(ContextCompat.getColor(activity, R.color.dialer_background_22));
    }
    // members: accounts
    /** Log detail level; messages above it are left out by the callers' checks. */
    public static int logLevel = 5;
    /** The account records of the accounts screen (AccountsOld): each a List of strings. */
    public static List accounts = new ArrayList();
    /** Set when the account records changed and the store must be read again. */
    public static boolean accountsDirty = false;
    public static int mode = 0;

    /** Logs an exception that is expected now and then. */
    public void logErrorQuiet(int level, String where, Throwable e) {
        Log.v("EXCEPTION", level + ", " + where + ": " + e);
    }

    /** Whether server, proxy and realm can be seen and edited. */
    public boolean isExtendedMode() {
        throw new UnsupportedOperationException("not written yet");
    }

    public long getLongSetting(String key, long def) {
        return toLong(getSetting(key, false), def);
    }

    /** Decodes a stored (encoded) value such as the password. */
    public String decodeValue(String value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void saveSetting(String key, String value) {
        if (context == null) return;
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /** Remembers the screen being opened. */
    public void registerActivity(Activity activity) {
        currentActivity = activity;
    }

    /** Applies the app's look to the layout with this id. */
    public void styleLayout(Activity activity, int layoutId) {
        View layout = activity.findViewById(layoutId);
        if (layout != null) applyBackground(activity, layout, 0);
    }

    /** Applies the window settings (the keyboard's mode) to a screen. */
    public static void setupWindow(Activity activity) {
        // the keyboard opens only on a tap, and the screen shrinks above it
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public static int getAccountCount() {
        return accounts == null ? 0 : accounts.size();
    }

    /** The active account record: the first whose index 1 is "true", or null. */
    public List getCurrentAccount() {
        for (Object rec : accounts) if ("true".equals(((List) rec).get(1))) return (List) rec;
        return null;
    }

    /** Stores the account records. */
    public void saveAccounts() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the stored item of this name exists. */
    public static boolean isAvailable(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Announces that the stored item of this name changed. */
    public static void notifyChanged(int what, String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getStoreName() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Loads the named store. */
    public static Object loadStore(int what, String name) {
        throw new UnsupportedOperationException("not written yet");
    }
    // members: sign-up
    /** Applies the app's look (the theme's background) to a whole screen. */
    public void applyActivitySettings(Activity activity) {
        styleLayout(activity, android.R.id.content);
    }

    /** The username offered by default to a new user. */
    public String getUsername() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether new usernames need at least 3 characters (else 1). */
    public boolean isLongUsernameRequired() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Sends an HTTP request (a URL, or an XML-RPC body for "newuser_sippy") on a worker thread and
     * hands the reply with its action tag to the screen that waits for it.
     */
    public void sendHttpRequest(String request, String arg2, String arg3, String arg4, String arg5, String action) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The string value of key in the JSON text, "" when absent. */
    public String getJsonString(String json, String key) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The value of parameter name in the URI's query ("name=value&..."), "" when absent. */
    public static String getUriParameter(String uri, String name) {
        Matcher m = Pattern.compile("[?&]" + Pattern.quote(name) + "=([^&]*)").matcher(uri);
        return m.find() ? m.group(1) : "";
    }

    /** The value after key (and its ':') in a reply text, up to the next delimiter. */
    public static String extractField(String text, String key) {
        throw new UnsupportedOperationException("not written yet");
    }
    // members: sipstack, audio helpers
    /** Notification lines any app code adds through SipStack.API_Notifications (process-wide). */
    public static List notifications = new ArrayList();
}
