package lib.core;

import android.view.View;
import android.widget.AdapterView;

import com.lanmelio.mizudroid.app.AAccounts;
import com.lanmelio.mizudroid.app.AccountsOld;
import com.lanmelio.mizudroid.app.CallLogList;
import com.lanmelio.mizudroid.app.ContactsList;

/**
 * Long press on a list row; the mode tells which list (2: call log).
 */
public class AccountLongClickListener implements AdapterView.OnItemLongClickListener {
    public int mode;
    public CallLogList callLogList;
    public AAccounts accounts;
    public AccountsOld accountsOld;

    /** Mode 0: the AAccounts list. */
    public AccountLongClickListener(int mode, AAccounts accounts) {
        this.mode = mode;
        this.accounts = accounts;
    }

    /** Mode 1: the AccountsOld list. */
    public AccountLongClickListener(int mode, AccountsOld accountsOld) {
        this.mode = mode;
        this.accountsOld = accountsOld;
    }

    public ContactsList contactsList;

    /** Mode 3: the contacts tab's list. */
    public AccountLongClickListener(int mode, ContactsList contactsList) {
        this.mode = mode;
        this.contactsList = contactsList;
    }

    public AccountLongClickListener(int mode, CallLogList callLogList) {
        this.mode = mode;
        this.callLogList = callLogList;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        switch (mode) {
            case 0: // AAccounts: edit the pressed account
                accounts.showAccountDialog(position, true);
                return true;
            case 1: // AccountsOld: edit the pressed account
                accountsOld.showAccountDialog(position, true);
                return true;
            case 2:
                throw new UnsupportedOperationException("not written yet");
            case 3: // contacts tab: the pressed contact's menu
                throw new UnsupportedOperationException("not written yet");
        }
        return false;
    }
}
