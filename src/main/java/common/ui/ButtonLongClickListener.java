package common.ui;

import android.text.Editable;
import android.view.View;

import com.lanmelio.mizudroid.app.Phone;

import lib.core.AppCore;

/**
 * Long-click handler of the dialer's buttons. Mode 0 clears the number (backspace); modes 1 to 10
 * are the digits 0 to 9.
 */
public class ButtonLongClickListener implements View.OnLongClickListener {
    public Phone phone;
    public int mode;

    public ButtonLongClickListener(Phone phone, int mode) {
        this.phone = phone;
        this.mode = mode;
    }

    @Override
    public boolean onLongClick(View v) {
        try {
            switch (mode) {
                case 0:
                    phone.numberInput.setText("");
                    return true;
                case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9: case 10:
                    // the press already put the digit in the number: the long press replaces it
                    String digit = String.valueOf(mode - 1);
                    Editable text = phone.numberInput.getText();
                    if (text.toString().endsWith(digit)) text.delete(text.length() - 1, text.length());
                    if (mode == 1) text.append("+");
                    else if (mode == 2) phone.voicemailOnClick();
                    else phone.showCharacterPicker(digit);
                    return true;
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone button onlongclick (" + mode + ")", e);
        }
        return false;
    }
}
