package lib.core;

import android.content.DialogInterface;
import android.widget.EditText;

import com.lanmelio.mizudroid.app.AAccounts;

import lib.sip.SipAccount;

/**
 * Buttons of the AAccounts dialogs. Mode 0: Cancel of the add/edit dialog; mode 1: OK of the
 * delete confirmation (deletes acc).
 */
public class DialogClickListener implements DialogInterface.OnClickListener {
    public int mode;
    public AAccounts screen;
    public EditText password;
    public SipAccount acc;

    public DialogClickListener(int mode, AAccounts screen, EditText password) {
        this.mode = mode;
        this.screen = screen;
        this.password = password;
    }

    public DialogClickListener(int mode, AAccounts screen, SipAccount acc) {
        this.mode = mode;
        this.screen = screen;
        this.acc = acc;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: // Cancel of the add/edit dialog
                dialog.cancel();
                break;
            case 1: // OK of the delete confirmation: the account stays in the list, flagged, and is saved without it
                try {
                    acc.deleted = true;
                    screen.saveAccounts(screen.accountManager);
                    screen.refreshList(0);
                } catch (Throwable e) {
                    AppCore.getInstance().logException(2, "accounts delete confirmed", e);
                }
                break;
        }
    }
}
