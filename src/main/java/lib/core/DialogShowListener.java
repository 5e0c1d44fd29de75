/*
 * Takes over the OK button of the AAccounts add/edit dialog once it is shown, so the fields are
 * checked before the dialog can close. A click reads the fields and maps the transport text to its
 * index in TRANSPORTS. It then either refuses with a toast, or writes the values into the given or
 * a new SipAccount, adds a new one to the account manager, saves, refreshes and dismisses.
 */
package lib.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lanmelio.mizudroid.app.AAccounts;

import lib.sip.SipAccount;

/**
 * Shown add/edit account dialog of AAccounts: its OK button checks the fields and adds or
 * updates the account (acc is null when adding).
 */
public class DialogShowListener implements DialogInterface.OnShowListener, View.OnClickListener {
    /** The transport names by code (AAccounts shows code 7 as TCP too). */
    public static final String[] TRANSPORTS = {"UDP", "TCP", "TLS", "WS", "WSS", "HTTP", "TCPS", "TCP", "TAuto"};
    public AAccounts screen;
    public AlertDialog dialog;
    public EditText password;
    public SipAccount acc;
    /**
     * When true, acc is the account being changed in place; when false, a fresh account is built.
     */
    public boolean edit;
    public EditText server;
    public EditText username;
    public EditText callerid;
    public EditText displayname;
    public EditText proxyaddress;
    public EditText realm;
    public EditText interval;
    public EditText transport;
    public CheckBox enabled;

    public DialogShowListener(AAccounts screen, AlertDialog dialog, EditText password, SipAccount acc, boolean edit,
            EditText server, EditText username, EditText callerid, EditText displayname, EditText proxyaddress,
            EditText realm, EditText interval, EditText transport, CheckBox enabled) {
        this.screen = screen;
        this.dialog = dialog;
        this.password = password;
        this.acc = acc;
        this.edit = edit;
        this.server = server;
        this.username = username;
        this.callerid = callerid;
        this.displayname = displayname;
        this.proxyaddress = proxyaddress;
        this.realm = realm;
        this.interval = interval;
        this.transport = transport;
        this.enabled = enabled;
    }

    @Override
    public void onShow(DialogInterface shown) {
        try {
            // OK was given no listener, so that a refused account keeps the dialog open
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "accounts dialog show", e);
        }
    }

    /** OK: refuses an account without user or server or with an unknown transport, else adds or updates it, saves and refreshes the list. */
    @Override
    public void onClick(View v) {
        try {
            // In extended mode the server, proxy and realm fields are read. Otherwise the host
            // comes from the serveraddress setting, and the account's proxy and realm are left
            // untouched.
            boolean extended = AppCore.getInstance().isExtendedMode();
            String user = username.getText().toString().trim();
            String id = callerid.getText().toString().trim();
            String host = extended ? server.getText().toString().trim() : AppCore.getInstance().getSetting("serveraddress", false);
            String name = transport.getText().toString().trim();
            int code = -1;
            // The loop stops at the first match, so TCP maps to 1 and never 7. Matching ignores
            // case, so tls gives 2, and empty text leaves code at -1.
            for (int i = 0; i < TRANSPORTS.length && code < 0; i++)
                if (TRANSPORTS[i].equalsIgnoreCase(name))
                    code = i;
            // && binds before ||, so the account is refused when both user and caller id are
            // empty, when the host is empty, or when non-empty transport text names no entry. An
            // empty transport passes and is stored as -1.
            if (user.length() < 1 && id.length() < 1 || host.length() < 1 || name.length() > 0 && code < 0) {
                screen.showToast("Invalid account: a username and a server are needed, and the transport is UDP, TCP, TLS, WS, WSS, HTTP, TCPS or TAuto");
                // Returning without dismissing keeps the dialog open with the typed values.
                return;
            }
            SipAccount account = edit ? acc : new SipAccount(screen.accountManager.common);
            if (extended) {
                account.serverAddress = host;
                account.proxyAddress = proxyaddress.getText().toString().trim();
                account.realm = realm.getText().toString().trim();
            }
            account.sipUsername = user;
            // The password is the only text taken untrimmed, so its spaces are kept.
            account.password = password.getText().toString();
            // The caller id falls back to the username: user 100 with an empty caller id stores
            // 100 for both.
            account.callerId = id.length() > 0 ? id : user;
            account.displayName = displayname.getText().toString().trim();
            // -1 is the fallback handed to AppCore.toLong for the interval text.
            account.registerInterval = AppCore.toLong(interval.getText().toString(), -1);
            account.transport = code;
            account.enabled = enabled.isChecked();
            // Only a new account is added; an edited one was already changed in place through acc.
            if (!edit)
                screen.accountManager.add(account, -1, false);
            screen.saveAccounts(screen.accountManager);
            screen.refreshList(0);
            // Dismissal comes last, so an exception while saving or refreshing leaves the dialog
            // open.
            dialog.dismiss();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "accounts dialog ok", e);
        }
    }
}
