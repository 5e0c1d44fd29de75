package lib.tasks;

import android.Manifest;
import android.content.Intent;

import androidx.core.app.ActivityCompat;

import com.lanmelio.mizudroid.app.AAccounts;
import com.lanmelio.mizudroid.app.NewUserSignup;
import com.lanmelio.mizudroid.app.Phone;
import com.lanmelio.mizudroid.app.TabAct;

import lib.core.AppCore;

/**
 * Work posted to run a little later, with a mode: 0 the dialer's first-run account check, 1 the
 * number field's focus, 2 dialling a number handed in by another screen.
 */
public class DelayedRunnable implements Runnable {
    public Phone phone;
    public int mode;

    public DelayedRunnable(Phone phone, int mode) {
        this.phone = phone;
        this.mode = mode;
    }

    /** Mode 4: the contacts permission request after its rationale toast. */
    public DelayedRunnable(int mode) {
        this.mode = mode;
    }

    @Override
    public void run() {
        try {
            switch (mode) {
                case 0:
                    // once: with no account saved (no account record, no main account user), the sign-up screen when its URL is set, else the accounts screen
                    if (TabAct.accountCheckState < 2) {
                        TabAct.accountCheckState = 2;
                        if (AppCore.getAccountCount() < 1 && AppCore.getInstance().getUsername().length() == 0) {
                            boolean signup = AppCore.getInstance().getSetting("new_user_reg_uri", false).length() > 0;
                            phone.startActivity(new Intent(phone.getActivity(), signup ? NewUserSignup.class : AAccounts.class));
                        }
                    }
                    break;
                case 1:
                    if (phone.numberInput != null) phone.numberInput.requestFocus();
                    break;
                case 2:
                    phone.callOnClick();
                    break;
                case 4:
                    AppCore.contactsPermissionAsked = true;
                    ActivityCompat.requestPermissions(TabAct.instance, new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 13);
                    break;
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "delayed runnable (" + mode + ")", e);
        }
    }
}
