/*
 * Focus listener for a dialog's text input. In mode 4, gaining focus sets the dialog window to
 * keep the soft keyboard visible. Losing focus changes nothing, and errors are logged.
 */
package common.ui;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

import lib.core.AppCore;

/**
 * Shows the soft keyboard when a dialog's input gets the focus (mode 4: the voicemail dialog).
 */
public class DialogFocusListener implements View.OnFocusChangeListener {
    public AlertDialog alert;
    public int mode;

    public DialogFocusListener(AlertDialog alert, int mode) {
        this.alert = alert;
        this.mode = mode;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        try {
            switch (mode) {
                case 4:
                    // The input mode stays on the window after focus leaves, because only a focus
                    // gain is handled.
                    if (hasFocus) alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    break;
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "dialog onfocuschange (" + mode + ")", e);
        }
    }
}
