package common.ui;

import android.content.Context;
import android.view.View;

import com.lanmelio.mizudroid.app.Phone;

/**
 * The picker of a long-pressed dialpad key: offers the key's letters or symbols and puts the chosen
 * one in the number.
 */
public class CharacterPickerDialog {
    public Phone phone;
    public Context context;
    public View view;
    public String digit;

    public CharacterPickerDialog(Phone phone, Context context, View view, String digit) {
        this.phone = phone;
        this.context = context;
        this.view = view;
        this.digit = digit;
    }

    public void show() {
        throw new UnsupportedOperationException("not written yet");
    }
}
