package com.lanmelio.mizudroid.app;

import android.app.Activity;

/**
 * The settings screen; it also holds the last sign-up reply text.
 */
public class Settings extends Activity {
    // members: accounts
    /** Writes the account records into the single-account settings. */
    public static void applyAccounts(Activity caller, boolean notify) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Shows a new value of one setting on the open settings screen. */
    public static void updateValue(String key, String value) {
        throw new UnsupportedOperationException("not written yet");
    }
    // members: sign-up
    public static Settings instance;
    public static boolean newAccountReady = false;
    public static String httpAnswer = "";

    /** Reloads the settings screen's values (after the accounts or the sign-up changed them). */
    public void refresh() {
        throw new UnsupportedOperationException("not written yet");
    }
}
