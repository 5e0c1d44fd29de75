/*
 * Confirms an account deletion for AccountsOld: in mode 0 the record at position is removed from
 * AppCore.accounts, the accounts are marked changed and the list is refreshed at that position.
 */
package shared.core;

import android.content.DialogInterface;

import com.lanmelio.mizudroid.app.AccountsOld;

import lib.core.AppCore;

/**
 * OK of the AccountsOld delete confirmation (mode 0): deletes the account record at position.
 */
public class DeleteAccountClickListener implements DialogInterface.OnClickListener {
    public AccountsOld screen;
    public int position;
    public int mode;

    public DeleteAccountClickListener(AccountsOld screen, int position, int mode) {
        this.screen = screen;
        this.position = position;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any mode but 0 does nothing.
        switch (mode) {
            case 0: // removes the record; onPause saves the records
                try {
                    // A position outside the list throws here; the catch logs it, so nothing after
                    // the removal runs.
                    AppCore.accounts.remove(position);
                    AccountsOld.setAccountsChanged(screen);
                    screen.refreshAccountList(position);
                } catch (Throwable e) {
                    AppCore.getInstance().logException(2, "accounts delete confirmed", e);
                }
                break;
        }
    }
}
