package lib.core;

import android.content.DialogInterface;

/**
 * A dialog's cancel button; the mode tells which dialog (8: call log filter, 9: clear call log).
 */
public class CancelClickListener2 implements DialogInterface.OnClickListener {
    public int mode;

    public CancelClickListener2(int mode) {
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            switch (mode) {
                case 1: // AccountsOld: add/edit account dialog
                case 2: // AccountsOld: delete confirmation
                case 8:
                case 9:
                case 24: // contacts tab: sort dialog
                case 25: // contacts tab: filter dialog
                    dialog.dismiss();
                    break;
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "CancelClickListener2 onClick " + mode, e);
        }
    }
}
