package shared.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanmelio.mizudroid.app.AccountsOld;

/**
 * Shown add/edit account dialog of AccountsOld: its OK button checks the fields and adds,
 * clones or updates the account record at position.
 */
public class AddAccountShowListener implements DialogInterface.OnShowListener {
    public AccountsOld screen;
    public AlertDialog dialog;
    public EditText friendlyName;
    public EditText server;
    public EditText username;
    public EditText password;
    public EditText interval;
    public EditText callerid;
    public EditText displayname;
    public EditText proxyaddress;
    public EditText realm;
    public boolean edit;
    public int position;
    public CheckBox clone;
    public LinearLayout advanced;

    public AddAccountShowListener(AccountsOld screen, AlertDialog dialog, EditText friendlyName, EditText server,
            EditText username, EditText password, EditText interval, EditText callerid, EditText displayname,
            EditText proxyaddress, EditText realm, boolean edit, int position, CheckBox clone, LinearLayout advanced) {
        this.screen = screen;
        this.dialog = dialog;
        this.friendlyName = friendlyName;
        this.server = server;
        this.username = username;
        this.password = password;
        this.interval = interval;
        this.callerid = callerid;
        this.displayname = displayname;
        this.proxyaddress = proxyaddress;
        this.realm = realm;
        this.edit = edit;
        this.position = position;
        this.clone = clone;
        this.advanced = advanced;
    }

    @Override
    public void onShow(DialogInterface d) {
        throw new UnsupportedOperationException("not written yet");
    }
}
