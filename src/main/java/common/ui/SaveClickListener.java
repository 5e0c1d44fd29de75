/*
 * OK listener for the dialer's single-field dialogs. The field's text is trimmed before use, and
 * errors, including encoding errors from the request, are logged.
 */
package common.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import com.lanmelio.mizudroid.app.Phone;

import lib.core.AccountInfo;
import lib.core.AppCore;

/**
 * OK of the dialer's input dialogs. Mode 0 saves the voicemail number and calls it; mode 1 sends
 * the credit recharge PIN.
 */
public class SaveClickListener implements DialogInterface.OnClickListener {
    public Phone phone;
    public EditText input;
    public int mode;

    public SaveClickListener(Phone phone, EditText input, int mode) {
        this.phone = phone;
        this.input = input;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            switch (mode) {
                case 0:
                    AppCore.getInstance().saveSetting("voicemail", input.getText().toString().trim());
                    // After saving, this runs the same action as a long press on key 1.
                    phone.voicemailOnClick();
                    break;
                case 1:
                    // The PIN fills [PIN] in the recharge URL. The A and B numbers are empty, so
                    // their placeholders become empty strings.
                    CallbackClickListener.sendRequest(phone.getActivity(), AccountInfo.rechargeUrl, "", "", input.getText().toString().trim(), "recharge");
                    break;
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone save onclick (" + mode + ")", e);
        }
    }
}
