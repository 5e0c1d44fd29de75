package lib.accounts;

import com.lanmelio.mizudroid.sipstack.SipSettings;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import lib.core.AppCore;
import lib.sip.SipAccount;

/**
 * The SIP accounts of one settings object, in order; deleted accounts may stay in the list,
 * flagged. Its serialized form is the "extraregisteraccounts" setting: one account a line, each
 * field name=value with the value URL-encoded, so no separator inside a value is lost.
 */
public class AccountManager {
    /** The accounts (SipAccount), in order. */
    public final ArrayList accounts = new ArrayList();
    /** The settings that own these accounts. */
    public SipSettings common;
    public int mode;

    public AccountManager(SipSettings common, int mode) {
        this.common = common;
        this.mode = mode;
        if (common != null)
            common.accountManager = this;
    }

    /** Replaces the accounts with those of a serialized list (the serialize format, fields separated by ';'). */
    public void load(String serialized) {
        accounts.clear();
        for (String line : serialized.split("\n"))
            if (line.trim().length() > 0)
                accounts.add(read(line, new SipAccount(common), ";"));
    }

    /** Sets the fields that an account line names (the serialize format) on acc. */
    public static SipAccount read(String line, SipAccount acc, String fieldSeparator) {
        for (String field : line.trim().split(java.util.regex.Pattern.quote(fieldSeparator))) {
            int eq = field.indexOf('=');
            if (eq < 1) continue;
            String name = field.substring(0, eq).trim(), value;
            try {
                value = URLDecoder.decode(field.substring(eq + 1), "UTF-8");
            } catch (Exception e) {
                value = field.substring(eq + 1);
            }
            if (name.equals("profile")) acc.profile = value;
            else if (name.equals("server")) acc.serverAddress = value;
            else if (name.equals("username")) acc.sipUsername = value;
            else if (name.equals("password")) acc.password = value;
            else if (name.equals("a1hash")) acc.passwordHash = value;
            else if (name.equals("callerid")) acc.callerId = value;
            else if (name.equals("displayname")) acc.displayName = value;
            else if (name.equals("proxy")) acc.proxyAddress = value;
            else if (name.equals("realm")) acc.realm = value;
            else if (name.equals("interval")) acc.registerInterval = AppCore.toLong(value, -1);
            else if (name.equals("transport")) acc.transport = AppCore.toInt(value, -1);
            else if (name.equals("enabled")) acc.enabled = !value.equals("false");
            else if (name.equals("selected")) acc.selected = AppCore.toInt(value, 0);
        }
        return acc;
    }

    /** One account as a line of the serialize format; the password only when withPassword. */
    public static String write(SipAccount acc, boolean withPassword, String fieldSeparator) {
        String[] fields = {"profile", acc.profile, "server", acc.serverAddress, "username", acc.sipUsername,
                "password", withPassword ? acc.password : "", "a1hash", withPassword ? acc.passwordHash : "",
                "callerid", acc.callerId, "displayname", acc.displayName, "proxy", acc.proxyAddress, "realm", acc.realm,
                "interval", Long.toString(acc.registerInterval), "transport", Integer.toString(acc.transport),
                "enabled", Boolean.toString(acc.enabled), "selected", Integer.toString(acc.selected)};
        StringBuilder line = new StringBuilder();
        try {
            for (int i = 0; i < fields.length; i += 2)
                line.append(i > 0 ? fieldSeparator : "").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        } catch (Exception e) {
            AppCore.getInstance().logException(2, "accounts write", e);
        }
        return line.toString();
    }

    /** The number of accounts that are not deleted. */
    public int getCount() {
        int count = 0;
        for (Object item : accounts)
            if (item != null && !((SipAccount) item).deleted)
                count++;
        return count;
    }

    /** The account of this profile that is not deleted, or null. */
    public SipAccount find(String profile) {
        for (Object item : accounts)
            if (item != null && !((SipAccount) item).deleted && ((SipAccount) item).profile.equals(profile))
                return (SipAccount) item;
        return null;
    }

    /**
     * Adds an account at pos (-1: at the end). It gets a profile name when it has none, and becomes
     * the main account when there is none; notify hands the change to the stack.
     */
    public void add(SipAccount acc, int pos, boolean notify) {
        for (int n = 1; acc.profile.length() < 1; n++)
            if (find("account" + n) == null)
                acc.profile = "account" + n;
        if (getMainAccount(2, false) == null)
            acc.selected = 1;
        if (pos < 0 || pos > accounts.size())
            accounts.add(acc);
        else
            accounts.add(pos, acc);
        if (notify)
            applyChanges();
    }

    /**
     * The accounts as one string, one a line, fields separated by fieldSeparator; load reads it back.
     * lineOrProfile -1 is the stored form and keeps the passwords; otherwise they are shown only with
     * showPassword. Only profiles that start with filter are listed.
     */
    public String serialize(int lineOrProfile, String filter, boolean showPassword, String fieldSeparator) {
        StringBuilder text = new StringBuilder();
        for (Object item : accounts) {
            SipAccount acc = (SipAccount) item;
            if (acc == null || acc.deleted || !acc.profile.startsWith(filter)) continue;
            text.append(text.length() > 0 ? "\n" : "").append(write(acc, showPassword || lineOrProfile < 0, fieldSeparator));
        }
        return text.toString();
    }

    /** Whether the list holds nothing but the main account. */
    public boolean isMainAccountOnly() {
        for (Object item : accounts)
            if (item != null && !((SipAccount) item).deleted && ((SipAccount) item).selected < 1)
                return false;
        return true;
    }

    /** Hands the changed accounts to the stack, which registers them again. */
    public void applyChanges() {
        if (common != null && common.sipStack != null && common.sipStack.GetPhone() != null)
            common.sipStack.GetPhone().applyAccounts();
    }

    /** The main (selected) account, else with firstAvailable the first one; null when none. type is the caller's text mode. */
    public SipAccount getMainAccount(int type, boolean firstAvailable) {
        SipAccount first = null;
        for (Object item : accounts) {
            SipAccount acc = (SipAccount) item;
            if (acc == null || acc.deleted) continue;
            if (acc.selected > 0) return acc;
            if (first == null) first = acc;
        }
        return firstAvailable ? first : null;
    }

    /** The default account: the main account of the default (current) settings, or null. */
    public static SipAccount getDefaultAccount() {
        AccountManager defaults = SipSettings.getInstance().accountManager;
        return defaults == null ? null : defaults.getMainAccount(2, true);
    }

    /** The registration status of an account, as text. */
    public String getStatusText(SipAccount acc) {
        if (common == null || common.sipStack == null) return "SIP stack not initialized";
        return common.sipStack.API_GetAccountRegStateString(acc.profile, "", "", "");
    }

    /** Makes acc the main account; true when it became the main account. */
    public boolean setMainAccount(SipAccount acc) {
        if (acc == null || acc.deleted || !accounts.contains(acc)) return false;
        for (Object item : accounts)
            if (item != null) ((SipAccount) item).selected = 0;
        acc.selected = 1;
        acc.enabled = true;
        return true;
    }
}
