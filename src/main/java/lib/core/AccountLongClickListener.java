package lib.core;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.lanmelio.mizudroid.app.AAccounts;
import com.lanmelio.mizudroid.app.AccountsOld;
import com.lanmelio.mizudroid.app.CallLogList;
import com.lanmelio.mizudroid.app.ContactsList;
import com.lanmelio.mizudroid.app.R;

import java.util.List;

import common.core.CallLogDialogListener;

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
            case 2: // call log: the pressed call's menu (call back, send a message, delete)
                try {
                    List entry = (List) CallLogList.callLog.get(position);
                    CharSequence[] items = { callLogList.getString(R.string.call), callLogList.getString(R.string.send_message), callLogList.getString(R.string.btn_delete) };
                    new AlertDialog.Builder(callLogList.getActivity()).setTitle((String) entry.get(0))
                            .setItems(items, new CallLogDialogListener(callLogList, 2, entry)).create().show();
                } catch (Throwable e) {
                    AppCore.getInstance().logException(2, "calloglist row menu", e);
                }
                return true;
            case 3: // contacts tab: the pressed contact's menu
                contactsList.showContactMenu(position);
                return true;
        }
        return false;
    }
}
