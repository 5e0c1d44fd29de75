package lib.core;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Watches a masked password field of the account dialog (mode 0).
 */
public class PasswordMaskWatcher implements TextWatcher {
    public EditText field;
    public int mode;

    public PasswordMaskWatcher(EditText field, int mode) {
        this.field = field;
        this.mode = mode;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void afterTextChanged(Editable s) {
        throw new UnsupportedOperationException("not written yet");
    }
}
