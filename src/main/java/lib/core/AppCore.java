package lib.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanmelio.mizudroid.app.ContactsList;
import com.lanmelio.mizudroid.app.NewUserSignup;
import com.lanmelio.mizudroid.app.Phone;
import com.lanmelio.mizudroid.app.PhoneService;
import com.lanmelio.mizudroid.app.R;
import com.lanmelio.mizudroid.sipstack.SipSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * The app's singleton helper: logging, settings, screen styling and the phone service start.
 * Every screen reaches it through getInstance().
 */
public class AppCore {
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

    /** Marks the recents list for reloading (the dialer's PopulateTask reloads it from the call history). */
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
        WebView page = new WebView(ctx);
        page.setWebViewClient(new WebViewClient());
        page.loadUrl(url);
        new AlertDialog.Builder(ctx).setTitle(title).setView(page).setNegativeButton(R.string.btn_cancel, null).show();
    }

    /** Dials a number with the phone's own dialer; "[#]" separates an access prefix from the number. */
    public void dialNative(Context ctx, String number) {
        // the separator becomes a pause: the number after it is sent as tones once the access number answers
        String dial = number.replace("[#]", ",");
        log(3, "EVENT, dial native: " + dial);
        ctx.startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", dial, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Opens the phone's own SMS app for the number (ACTION_SENDTO smsto:); source names the calling screen. */
    public void sendNativeSms(Context ctx, String source, String number, boolean reserved) {
        log(3, "EVENT, native sms from " + source + " to " + number);
        ctx.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The number without blanks and the separators of a written phone number; a SIP name or URI only trimmed. */
    public static String normalizeNumber(String number) {
        if (number == null) return "";
        number = number.trim();
        return number.matches("[0-9+*#()\\-./ ]+") ? number.replaceAll("[()\\-./ ]", "") : number;
    }

    /** True when a call can go over VoIP now: VoIP is enabled and the SIP account is registered. */
    public static boolean canUseVoip(Context ctx) {
        return PhoneService.isVoipEnabled() && PhoneService.instance != null && PhoneService.instance.sipStack != null && PhoneService.instance.sipStack.API_IsRegistered();
    }

    public boolean isVideoCallEnabled() {
        return SipSettings.videoEnabled > 0;
    }

    /** Busy lamps in the recents: on unless the "blf" setting is 0. */
    public boolean isBlfEnabled() {
        return getIntSetting(1, "blf", false) > 0;
    }

    /** The text shown for a busy-lamp state. */
    public String getBlfHint(String state) {
        int kind = getBlfKind(state);
        return kind < 0 ? "" : context.getResources().getStringArray(R.array.blf_hints)[kind];
    }

    /** The drawable name of a busy-lamp state. */
    public String getBlfImage(String state) {
        int kind = getBlfKind(state);
        return kind < 0 ? "" : new String[]{"presence_green", "presence_yellow", "presence_red"}[kind];
    }

    /** A dialog-info state as a busy lamp: 0 idle (terminated), 1 ringing (trying, proceeding, early), 2 in a call (confirmed), -1 unknown. */
    public static int getBlfKind(String state) {
        if ("terminated".equals(state)) return 0;
        if ("confirmed".equals(state)) return 2;
        return state != null && state.matches("trying|proceeding|early") ? 1 : -1;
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
    /** -1 once both contacts permissions are granted. */
    public static int contactsPermissionState = 0;
    /** Set once the contacts permission was requested. */
    public static boolean contactsPermissionAsked = false;
    /** The app's own contact list (when getContactListMode() > 0): id -> name, numbers, types and 9 more fields. */
    public static Map<String, List<String>> contactList = new HashMap<String, List<String>>();
    /** Names of SIP URIs and numbers, as the contact editor saved them. */
    public static Map<String, String> contactNames = new HashMap<String, String>();

    /** The contact's phone numbers: rows of [number, type as int text, data row id] (own list: no row id). */
    public static String[][] getContactPhones(String contactId) {
        if (getInstance().getContactListMode() > 0) return getOwnNumbers(contactId, true);
        return queryRows(CommonDataKinds.Phone.CONTENT_URI, new String[] {CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone._ID}, Data.CONTACT_ID + " = ?", new String[] {contactId});
    }

    /** The contact's SIP URIs: rows of [uri, data row id] (own list: no row id). */
    public static String[][] getContactSipUris(String contactId) {
        if (getInstance().getContactListMode() > 0) return getOwnNumbers(contactId, false);
        return queryRows(Data.CONTENT_URI, new String[] {Im.DATA, Data._ID}, Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?", new String[] {contactId, Im.CONTENT_ITEM_TYPE});
    }

    /** The numbers (phones: a type in field 2) or the SIP URIs (no type) of an own-list contact. */
    public static String[][] getOwnNumbers(String contactId, boolean phones) {
        List<String> fields = contactList.get(contactId);
        if (fields == null || fields.get(1).length() < 1) return null;
        String[] numbers = fields.get(1).split(",", -1), types = fields.get(2).split(",", -1);
        List<String[]> rows = new ArrayList<String[]>();
        for (int i = 0; i < numbers.length; i++) {
            String type = i < types.length ? types[i] : "";
            if (type.length() > 0 == phones) rows.add(phones ? new String[] {numbers[i], type, ""} : new String[] {numbers[i], ""});
        }
        return rows.isEmpty() ? null : rows.toArray(new String[0][]);
    }

    /** The rows of a contacts provider query as strings; null when there are none or it fails (no permission). */
    public static String[][] queryRows(Uri uri, String[] columns, String selection, String[] args) {
        List<String[]> rows = new ArrayList<String[]>();
        try (Cursor cur = getInstance().context.getContentResolver().query(uri, columns, selection, args, null)) {
            while (cur != null && cur.moveToNext()) {
                String[] row = new String[columns.length];
                for (int i = 0; i < row.length; i++) row[i] = cur.getString(i) == null ? "" : cur.getString(i);
                rows.add(row);
            }
        } catch (Throwable e) {
            getInstance().logException(3, "appcore queryRows " + uri, e);
        }
        return rows.isEmpty() ? null : rows.toArray(new String[0][]);
    }

    /** The contact that has this number or SIP URI: [contact id, name], or null. */
    public static String[] findContact(String number) {
        if (getInstance().getContactListMode() > 0) {
            getInstance().syncContactList();
            for (Map.Entry<String, List<String>> entry : contactList.entrySet())
                if (("," + entry.getValue().get(1) + ",").contains("," + number + ",")) return new String[] {entry.getKey(), entry.getValue().get(0)};
            return null;
        }
        String[][] rows = queryRows(Data.CONTENT_URI, new String[] {Data.CONTACT_ID, Data.DISPLAY_NAME}, Data.DATA1 + " = ? AND " + Data.MIMETYPE + " IN (?, ?)", new String[] {number, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, Im.CONTENT_ITEM_TYPE});
        return rows == null ? null : rows[0];
    }

    /** Presence state of a number (PhoneService.presences, before "_#_"): 0 offline, 1-5 online (idle ... online); -1 none. */
    public static int getPresenceState(String number) {
        String presence = (String) PhoneService.presences.get(number);
        return presence == null ? -1 : toInt(presence.split("_#_")[0], -1);
    }

    /**
     * Reads the phonebook again into ContactsList.contactEntries ("name[ID_]id"): the system phonebook when the
     * contacts permission is granted, or the own list; names containing the search text, filtered by
     * filtercontacts (0 all, 1 important: with a number, 2 online) and sorted by sortcontacts (0 importance:
     * starred first, 1 name, 2 status: online first, 3 surname).
     */
    public void reloadPhonebook(String filter) {
        List<String[]> contacts = new ArrayList<String[]>(); // name, id, starred, numbers
        if (getContactListMode() > 0) {
            syncContactList();
            for (Map.Entry<String, List<String>> entry : contactList.entrySet())
                contacts.add(new String[] {entry.getValue().get(0), entry.getKey(), "0", entry.getValue().get(1)});
        } else if (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            String[][] rows = queryRows(Contacts.CONTENT_URI, new String[] {Contacts.DISPLAY_NAME, Contacts._ID, Contacts.STARRED}, null, null);
            String[][] numbers = queryRows(Data.CONTENT_URI, new String[] {Data.CONTACT_ID, Data.DATA1}, Data.MIMETYPE + " IN (?, ?)", new String[] {CommonDataKinds.Phone.CONTENT_ITEM_TYPE, Im.CONTENT_ITEM_TYPE});
            Map<String, String> byId = new HashMap<String, String>();
            if (numbers != null) for (String[] row : numbers) byId.put(row[0], byId.containsKey(row[0]) ? byId.get(row[0]) + "," + row[1] : row[1]);
            if (rows != null) for (String[] row : rows) contacts.add(new String[] {row[0], row[1], row[2], byId.containsKey(row[1]) ? byId.get(row[1]) : ""});
        }
        final int filterMode = getIntSetting(1, "filtercontacts", false), sort = getIntSetting(1, "sortcontacts", false);
        String search = filter == null ? "" : filter.trim().toLowerCase();
        List<Object[]> kept = new ArrayList<Object[]>(); // name, id, sort key
        for (String[] contact : contacts) {
            int status = -1;
            for (String number : contact[3].split(",")) status = Math.max(status, getPresenceState(number));
            if (contact[0] == null || !contact[0].toLowerCase().contains(search)) continue;
            if ((filterMode == 1 && contact[3].length() < 1) || (filterMode == 2 && status < 1)) continue;
            String name = contact[0], surname = name.trim().substring(name.trim().lastIndexOf(' ') + 1);
            String key = sort == 0 ? (contact[2].equals("1") ? "0" : "1") + name : sort == 2 ? (char) ('9' - Math.max(status, 0)) + name : sort == 3 ? surname + " " + name : name;
            kept.add(new Object[] {name, contact[1], key.toLowerCase()});
        }
        Collections.sort(kept, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                return ((String) a[2]).compareTo((String) b[2]);
            }
        });
        ArrayList entries = new ArrayList();
        for (Object[] contact : kept) entries.add(contact[0] + "[ID_]" + contact[1]);
        ContactsList.contactEntries = entries;
    }

    /** Keeps the own list in the app's files: written when it changed (PhoneService.contactListChanged), else read once. */
    public synchronized void syncContactList() {
        File file = new File(context.getFilesDir(), "contactlist.txt");
        try {
            if (PhoneService.contactListChanged) {
                StringBuilder text = new StringBuilder();
                for (Map.Entry<String, List<String>> entry : contactList.entrySet()) text.append(entry.getKey()).append('\t').append(TextUtils.join("\t", entry.getValue())).append('\n');
                try (FileWriter out = new FileWriter(file)) {
                    out.write(text.toString());
                }
                PhoneService.contactListChanged = false;
            } else if (contactList.isEmpty() && file.exists()) {
                try (BufferedReader in = new BufferedReader(new FileReader(file))) {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        List<String> fields = new ArrayList<String>(Arrays.asList(line.split("\t", -1)));
                        contactList.put(fields.remove(0), fields);
                    }
                }
            }
        } catch (Throwable e) {
            logException(2, "appcore syncContactList", e);
        }
    }

    /**
     * The chat action for this number, chosen after AccountInfo.chatMode as the dialer's startChat does: 3 apisms,
     * 4 nativesms, 5 voipsms, else voipchat; a negative mode with an SMS gateway sends 6-20 digit numbers as native SMS.
     */
    public static String getChatAction(String number) {
        boolean digits = number.substring(number.indexOf('+') + 1).matches("^[0-9 ]{6,20}$");
        if (AccountInfo.chatMode < 0) return AccountInfo.smsGateway != null && AccountInfo.smsGateway.length() >= 3 && digits ? "nativesms" : "voipchat";
        return AccountInfo.chatMode == 3 ? "apisms" : AccountInfo.chatMode == 4 ? "nativesms" : AccountInfo.chatMode == 5 ? "voipsms" : "voipchat";
    }

    /** The device's id (Settings.Secure.ANDROID_ID, 64 bits in hex); 0 when it has none. */
    public static long getDeviceId() {
        try {
            return Long.parseUnsignedLong(Settings.Secure.getString(getInstance().context.getContentResolver(), Settings.Secure.ANDROID_ID), 16);
        } catch (Throwable e) {
            getInstance().logException(4, "appcore getDeviceId", e);
            return 0;
        }
    }

    public static boolean isNumeric(String text) {
        return text != null && text.matches("[0-9]+");
    }

    public static long getTimestamp() {
        return System.currentTimeMillis();
    }

    /** Whether contacts can be filtered by online state: presence states are known. */
    public boolean isOnlineFilterSupported() {
        return !PhoneService.presences.isEmpty();
    }

    /** Shows an alert with a title and a message (from any thread: it is posted to the main thread). */
    public void showAlert(final Context ctx, final String title, final String message, boolean reserved) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    new AlertDialog.Builder(ctx).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
                } catch (Throwable e) {
                    logException(2, "appcore showAlert", e);
                }
            }
        });
    }

    /** AES (key: SHA-256 of the key text) of the UTF-8 text, in Base64. */
    public String encryptText(String text, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), "AES"));
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Throwable e) {
            logException(2, "appcore encryptText", e);
            return "";
        }
    }

    /** 1 when the contacts permission is asked for at run time (API 23 and up), else 0. */
    public int getContactsPermissionMode() {
        return SipSettings.getApiLevel() >= Build.VERSION_CODES.M ? 1 : 0;
    }

    public boolean wasContactsPermissionAsked() {
        return contactsPermissionAsked;
    }

    public void storeContactName(String number, String name) {
        contactNames.put(number, name);
    }

    /** Whether the text is a phone number: digits and dial characters, plus the extra characters allowed. */
    public boolean isPhoneNumber(String text, char[] extraAllowed) {
        if (text == null || !text.matches(".*[0-9].*")) return false;
        for (char ch : text.toCharArray()) if ("0123456789+*#-(). ".indexOf(ch) < 0 && new String(extraAllowed).indexOf(ch) < 0) return false;
        return true;
    }

    /** 0: contacts live in the system phonebook; above 0: in the app's own list (contactList). Setting contactlistmode. */
    public int getContactListMode() {
        return getIntSetting(0, "contactlistmode", false);
    }

    /** Gives a button the app's look (the contact editor's buttons). */
    public void styleButton(Activity activity, Button button) {
        if (isTheme22()) button.setBackgroundColor(ContextCompat.getColor(activity, R.color.dialer_background_22));
    }
    /** Log detail level; messages above it are left out by the callers' checks. */
    public static int logLevel = 5;
    /** The account records of the accounts screen (AccountsOld): each a List of strings. */
    public static List accounts = new ArrayList();
    /** Set when the account records changed and the store must be read again. */
    public static boolean accountsDirty = false;

    /** Logs an exception that is expected now and then. */
    public void logErrorQuiet(int level, String where, Throwable e) {
        Log.v("EXCEPTION", level + ", " + where + ": " + e);
    }

    /** Whether server, proxy and realm can be seen and edited. */
    public boolean isExtendedMode() {
        // only where the provider gives no server (serveraddress) does the user enter one
        return getSetting("serveraddress", false).length() < 1;
    }

    public long getLongSetting(String key, long def) {
        return toLong(getSetting(key, false), def);
    }

    /** Decodes a stored value such as the password: the inverse of saveSetting, which stores it as given. */
    public String decodeValue(String value) {
        return value;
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

    /** Stores the account records in the setting getStoreName(): one record a line, its fields URL-encoded and separated by ';'. */
    public void saveAccounts() {
        StringBuilder text = new StringBuilder();
        try {
            for (Object rec : accounts) {
                List fields = (List) rec;
                for (int i = 0; i < fields.size(); i++)
                    text.append(i > 0 ? ";" : text.length() > 0 ? "\n" : "").append(URLEncoder.encode(fields.get(i) == null ? "" : (String) fields.get(i), "UTF-8"));
            }
        } catch (Throwable e) {
            logException(2, "save accounts", e);
        }
        saveSetting(getStoreName(), text.toString());
    }

    /** Whether the stored item (setting) of this name has a value. */
    public static boolean isAvailable(String name) {
        return getInstance().getSetting(name, false).length() > 0;
    }

    /** Announces that the stored item of this name changed: the account records are to be read again. */
    public static void notifyChanged(int what, String name) {
        getInstance().logEvent("EVENT, stored item changed (" + what + "): " + name, 3);
        accountsDirty = true;
    }

    /** The setting that holds the account records. */
    public String getStoreName() {
        return "accounts";
    }

    /** Loads the named store (what 9: account records): a List of records, each a List of its fields. */
    public static Object loadStore(int what, String name) {
        List records = new ArrayList();
        try {
            for (String line : getInstance().getSetting(name, false).split("\n")) {
                if (line.length() < 1) continue;
                List rec = new ArrayList();
                for (String field : line.split(";", -1)) rec.add(URLDecoder.decode(field, "UTF-8"));
                records.add(rec);
            }
        } catch (Throwable e) {
            getInstance().logException(2, "load store " + what, e);
        }
        return records;
    }
    /** Applies the app's look (the theme's background) to a whole screen. */
    public void applyActivitySettings(Activity activity) {
        styleLayout(activity, android.R.id.content);
    }

    /** The username offered by default to a new user. */
    public String getUsername() {
        String name = getSetting("username", false);
        return name.length() > 0 ? name : getSetting("sipusername", false);
    }

    /** Whether new usernames need at least 3 characters (else 1). */
    public boolean isLongUsernameRequired() {
        // set by the provider's settings ("longusername" 1)
        return getIntSetting(0, "longusername", false) > 0;
    }

    /**
     * Sends an HTTP request (a URL, or an XML-RPC body for "newuser_sippy") on a worker thread and
     * hands the reply with its action tag to the screen that waits for it. A body is posted to the
     * sign-up URL (the new_user_reg_uri setting, up to its '?'); a failure is handed on as a reply
     * text with "HttpRequest exception".
     */
    public void sendHttpRequest(final String request, String arg2, String arg3, String arg4, String arg5, final String action) {
        new Thread("HttpRequest " + action) {
            @Override
            public void run() {
                String answer = "";
                try {
                    boolean post = request.startsWith("<");
                    HttpURLConnection connection = (HttpURLConnection) new URL(post ? NewUserSignup.getRegistrationUri().replaceFirst("^\\*", "").replaceFirst("\\?.*", "") : request).openConnection();
                    connection.setConnectTimeout(12000);
                    connection.setReadTimeout(25000);
                    if (post) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "text/xml");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(request.getBytes("UTF-8"));
                        }
                    }
                    try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
                        answer = in.useDelimiter("\\A").hasNext() ? in.next() : "";
                    }
                    log(4, "EVENT, HttpRequest (action: " + action + ") answer: " + answer);
                } catch (Throwable e) {
                    logException(3, "HttpRequest (action: " + action + ") " + request, e);
                    answer = "ERROR, HttpRequest exception: " + e;
                }
                final String reply = answer;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (NewUserSignup.instance != null) NewUserSignup.instance.handleHttpResponse(reply, action);
                    }
                });
            }
        }.start();
    }

    /** The string value of key in the JSON text, "" when absent or when the text is no JSON object. */
    public String getJsonString(String json, String key) {
        try {
            return new JSONObject(json).optString(key, "");
        } catch (Throwable e) {
            return "";
        }
    }

    /** The value of parameter name in the URI's query ("name=value&..."), "" when absent. */
    public static String getUriParameter(String uri, String name) {
        Matcher matcher = Pattern.compile("[?&]" + Pattern.quote(name) + "=([^&]*)").matcher(uri);
        return matcher.find() ? matcher.group(1) : "";
    }

    /** The value after key (and its ':') in a reply text, up to the next delimiter. */
    public static String extractField(String text, String key) {
        int pos = text.indexOf(key);
        if (pos < 0) return "";
        pos += key.length();
        if (pos < text.length() && (text.charAt(pos) == ':' || text.charAt(pos) == '=')) pos++;
        int end = pos;
        while (end < text.length() && ",}&\r\n".indexOf(text.charAt(end)) < 0) end++;
        return text.substring(pos, end).trim();
    }
    /** Notification lines any app code adds through SipStack.API_Notifications (process-wide). */
    public static List notifications = new ArrayList();
}
