/*
 * Spinner listener that, in mode 0, copies the selected entry of values into the Phone. values
 * must line up with the spinner's entries by position.
 */
package common.ui;

import android.view.View;
import android.widget.AdapterView;

import com.lanmelio.mizudroid.app.Phone;

import lib.core.AppCore;

/**
 * The access-number spinner (mode 0): the chosen entry's value becomes Phone.callAccessValue.
 */
public class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {
    public Phone phone;
    public String[] values;
    public int mode;

    public SpinnerSelectListener(Phone phone, String[] values, int mode) {
        this.phone = phone;
        this.values = values;
        this.mode = mode;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            switch (mode) {
                case 0:
                    // A position outside values throws and is logged, and callAccessValue stays
                    // unchanged. The stored value is what SaveAndCallListener later saves and
                    // dials.
                    phone.callAccessValue = values[position];
                    break;
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone spinner onitemselected (" + mode + ")", e);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // no selection keeps the previous value
    }
}
