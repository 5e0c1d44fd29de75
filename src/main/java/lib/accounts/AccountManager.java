package lib.accounts;

import com.lanmelio.mizudroid.sipstack.SipSettings;

import java.util.ArrayList;

import lib.sip.SipAccount;

/**
 * The SIP accounts of one settings object, in order; deleted accounts may stay in the list,
 * flagged. Its serialized form is the "extraregisteraccounts" setting.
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

    /** Replaces the accounts with those of a serialized list (the serialize format). */
    public void load(String serialized) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The number of accounts that are not deleted. */
    public int getCount() {
        int n = 0;
        for (Object item : accounts)
            if (item != null && !((SipAccount) item).deleted)
                n++;
        return n;
    }

    /** Adds an account at pos (-1: at the end). */
    public void add(SipAccount acc, int pos, boolean notify) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The accounts as one string, fields separated by fieldSeparator; load reads it back. */
    public String serialize(int lineOrProfile, String filter, boolean showPassword, String fieldSeparator) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the list holds nothing but the main account. */
    public boolean isMainAccountOnly() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Hands the changed accounts to the stack, which registers them again. */
    public void applyChanges() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The main (selected) account, or null. */
    public SipAccount getMainAccount(int mode, boolean validOnly) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The provisioned (brand) default account, or null. */
    public static SipAccount getDefaultAccount() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The registration status of an account, as text. */
    public String getStatusText(SipAccount acc) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Makes acc the main account; true when it became the main account. */
    public boolean setMainAccount(SipAccount acc) {
        throw new UnsupportedOperationException("not written yet");
    }
}
