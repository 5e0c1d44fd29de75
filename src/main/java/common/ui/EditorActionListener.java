/*
 * Editor-action listener of the number field. In mode 2, any action, whatever its actionId, places
 * the call, and callOnClick's result tells the field whether the action was consumed.
 */
package common.ui;

import android.view.KeyEvent;
import android.widget.TextView;

import com.lanmelio.mizudroid.app.Phone;

import lib.core.AppCore;

/**
 * Keyboard action of the number field. Mode 2: the dialer's action key places the call.
 */
public class EditorActionListener implements TextView.OnEditorActionListener {
    public int mode;
    public Phone phone;

    public EditorActionListener(int mode, Phone phone) {
        this.mode = mode;
        this.phone = phone;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        try {
            switch (mode) {
                case 2:
                    return phone.callOnClick();
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone editor action (" + mode + ")", e);
        }
        // Other modes and failures report the action as not handled, so the field's default
        // behaviour still runs.
        return false;
    }
}
