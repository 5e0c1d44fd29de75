/*
 * Key listener of the number field that places the call when Enter or Call is pressed. It passes
 * callOnClick's result back as the consumed flag.
 */
package common.ui;

import android.view.KeyEvent;
import android.view.View;

import com.lanmelio.mizudroid.app.Phone;

import lib.core.AppCore;

/**
 * Hardware keys on the number field: Enter and the Call key place the call.
 */
public class DialpadKeyListener implements View.OnKeyListener {
    public Phone phone;

    public DialpadKeyListener(Phone phone) {
        this.phone = phone;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        try {
            // Only ACTION_DOWN counts, so the matching key release does not place a second call.
            // Other keys return false and reach the field as usual.
            if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_CALL)) return phone.callOnClick();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone dialpad onkey", e);
        }
        return false;
    }
}
