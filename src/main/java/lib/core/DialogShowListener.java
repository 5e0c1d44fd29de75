package lib.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lanmelio.mizudroid.app.AAccounts;

import lib.sip.SipAccount;

/**
 * Shown add/edit account dialog of AAccounts: its OK button checks the fields and adds or
 * updates the account (acc is null when adding).
 */
public class DialogShowListener implements DialogInterface.OnShowListener {
    public AAccounts screen;
    public AlertDialog dialog;
    public EditText password;
    public SipAccount acc;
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
    public void onShow(DialogInterface d) {
        throw new UnsupportedOperationException("not written yet");
    }
}
