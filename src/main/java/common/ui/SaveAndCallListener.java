/*
 * Dialog button listener that, in mode 5, stores the Phone's current callAccessValue as the
 * "call_access" setting and then hands the same value to the native dialer. Other modes do
 * nothing.
 */
package common.ui;

import android.content.DialogInterface;

import com.lanmelio.mizudroid.app.Phone;

import lib.core.AppCore;

/**
 * "Save and call" of the access-number dialog (mode 5): saves the chosen number and dials it natively.
 */
public class SaveAndCallListener implements DialogInterface.OnClickListener {
    public int mode;
    public Phone phone;

    public SaveAndCallListener(int mode, Phone phone) {
        this.mode = mode;
        this.phone = phone;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            switch (mode) {
                case 5:
                    // Both steps read callAccessValue at click time, so the spinner's last
                    // selection is what gets saved and dialled.
                    AppCore.getInstance().saveSetting("call_access", phone.callAccessValue);
                    AppCore.getInstance().dialNative(phone.getActivity(), phone.callAccessValue);
                    break;
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone save and call onclick (" + mode + ")", e);
        }
    }
}
