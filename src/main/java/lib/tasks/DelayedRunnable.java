package lib.tasks;

import android.Manifest;

import androidx.core.app.ActivityCompat;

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
                    throw new UnsupportedOperationException("not written yet");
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
