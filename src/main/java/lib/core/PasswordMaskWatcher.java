package lib.core;

import android.text.Editable;
import android.text.InputType;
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
        // the change itself decides (afterTextChanged)
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // the change itself decides (afterTextChanged)
    }

    /** Once the stored password is erased, the mask goes, so that a new password shows as it is typed. */
    @Override
    public void afterTextChanged(Editable s) {
        try {
            if (mode == 0 && s.length() < 1) {
                field.setInputType(InputType.TYPE_CLASS_TEXT);
                field.removeTextChangedListener(this);
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "password mask", e);
        }
    }
}
