package shared.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanmelio.mizudroid.app.AccountsOld;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lib.core.AppCore;

/**
 * Shown add/edit account dialog of AccountsOld: its OK button checks the fields and adds,
 * clones or updates the account record at position.
 */
public class AddAccountShowListener implements DialogInterface.OnShowListener, View.OnClickListener {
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
    public void onShow(DialogInterface dialogInterface) {
        try {
            // OK was given no listener, so that a refused account keeps the dialog open
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "accounts dialog show", e);
        }
    }

    /**
     * OK: refuses an account without username or server; else updates the record at position, or (adding, or
     * editing with clone checked) adds a new one, a copy of the active record when clone is checked. The first
     * record becomes the active one. The fields are those AccountsOld reads (its class comment).
     */
    @Override
    public void onClick(View v) {
        try {
            String host = AppCore.getInstance().isExtendedMode() ? server.getText().toString().trim() : AppCore.getInstance().getSetting("serveraddress", false);
            String user = username.getText().toString().trim();
            if (user.length() < 1 || host.length() < 1) {
                screen.showToast("Invalid account: a username and a server are needed");
                return;
            }
            List current = AppCore.getInstance().getCurrentAccount();
            boolean update = edit && !clone.isChecked();
            List rec = update ? (List) AppCore.accounts.get(position)
                    : new ArrayList(clone.isChecked() && current != null ? current : Arrays.asList("", "", "", "", "", "", "", "", "", "", "", ""));
            String id = callerid.getText().toString().trim();
            String[] values = {id.length() > 0 ? id : user, null, null, null, password.getText().toString(), host, friendlyName.getText().toString().trim(),
                    "true", interval.getText().toString().trim(), proxyaddress.getText().toString().trim(), realm.getText().toString().trim(), user};
            for (int i = 0; i < values.length; i++)
                if (values[i] != null && (values[i].length() > 0 || !clone.isChecked()))
                    rec.set(i, values[i]);
            if (!update) {
                rec.set(1, current == null ? "true" : "false");
                AppCore.accounts.add(rec);
            }
            if (displayname.getText().toString().trim().length() > 0)
                AppCore.getInstance().saveSetting("displayname", displayname.getText().toString().trim());
            AccountsOld.setAccountsChanged(screen);
            AccountsOld.setPrefillNewAccount(screen);
            screen.refreshAccountList(update ? position : AppCore.accounts.size() - 1);
            dialog.dismiss();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "accounts dialog ok", e);
        }
    }
}
