package common.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.lanmelio.mizudroid.app.Phone;

import lib.core.AppCore;

/**
 * The picker of a long-pressed dialpad key: offers the key's letters or symbols and puts the chosen
 * one in the number.
 */
public class CharacterPickerDialog {
    public Phone phone;
    public Context context;
    public View view;
    public String digit;

    /** The characters of each key 0 to 9: the digit, then its letters. */
    public static final String[] KEYS = {"0+", "1", "2ABC", "3DEF", "4GHI", "5JKL", "6MNO", "7PQRS", "8TUV", "9WXYZ"};
    public CharacterPickerDialog(Phone phone, Context context, View view, String digit) {
        this.phone = phone;
        this.context = context;
        this.view = view;
        this.digit = digit;
    }

    public void show() {
        final String chars = KEYS[Integer.parseInt(digit)];
        CharSequence[] items = new CharSequence[chars.length()];
        for (int i = 0; i < items.length; i++) items[i] = chars.substring(i, i + 1);
        new AlertDialog.Builder(context).setTitle(digit).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    phone.numberInput.append(chars.substring(which, which + 1));
                } catch (Throwable e) {
                    AppCore.getInstance().logException(2, "phone character picker onclick", e);
                }
            }
        }).show();
    }
}
