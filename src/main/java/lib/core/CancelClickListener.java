package lib.core;

import android.content.DialogInterface;

/**
 * Cancel button of a dialog: closes it. The mode tells which dialog (dialer: 0 voicemail,
 * 1 credit recharge, 2 phone-to-phone, 3 callback, 4 access number; accounts: 0 delete confirmation).
 */
public class CancelClickListener implements DialogInterface.OnClickListener {
    public int mode;

    public CancelClickListener(int mode) {
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            switch (mode) {
                case 0: case 1: case 2: case 3: case 4:
                    dialog.dismiss();
                    break;
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "cancel onclick (" + mode + ")", e);
        }
    }
}
