/*
 * Passes the Delete button of an account dialog on to the AAccounts screen. The screen then shows
 * its own confirmation for the stored account.
 */
package lib.core;

import android.content.DialogInterface;

import com.lanmelio.mizudroid.app.AAccounts;

import lib.sip.SipAccount;

/**
 * "Delete" button of the AAccounts edit dialog (mode 3): asks to confirm deleting the account.
 */
public class DeleteClickListener implements DialogInterface.OnClickListener {
    public AAccounts screen;
    public SipAccount acc;
    public int position;
    public int mode;

    public DeleteClickListener(AAccounts screen, SipAccount acc, int position, int mode) {
        this.screen = screen;
        this.acc = acc;
        this.position = position;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only mode 3 acts; with any other mode the click does nothing.
        switch (mode) {
            case 3:
                screen.showDeleteDialog(acc);
                break;
        }
    }
}
