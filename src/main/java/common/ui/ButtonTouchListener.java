package common.ui;

import android.view.MotionEvent;
import android.view.View;

import com.lanmelio.mizudroid.app.Phone;

import lib.core.AppCore;

/**
 * Touch handler of the dialpad keys: a press puts the key's character in the number. Modes 0 to 9
 * are the digits, 10 is star and 11 is hash.
 */
public class ButtonTouchListener implements View.OnTouchListener {
    public static final String[] KEYS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "#"};
    public Phone phone;
    public int mode;

    public ButtonTouchListener(Phone phone, int mode) {
        this.phone = phone;
        this.mode = mode;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            // false lets the key's long click run too
            if (event.getAction() == MotionEvent.ACTION_DOWN) phone.putNumber(KEYS[mode]);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone button ontouch (" + mode + ")", e);
        }
        return false;
    }
}
