package common.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.activity.ComponentActivity;

import com.lanmelio.mizudroid.app.Phone;

import lib.core.AppCore;

/**
 * OK of the phone-to-phone dialog (mode 3, numbers A and B) and of the callback dialog (the
 * constructor without a mode: callback number and destination).
 */
public class CallbackClickListener implements DialogInterface.OnClickListener {
    public Phone phone;
    public ComponentActivity activity;
    public EditText input1;
    public EditText input2;
    public int mode;

    public CallbackClickListener(Phone phone, EditText input1, EditText input2, int mode) {
        this.phone = phone;
        this.input1 = input1;
        this.input2 = input2;
        this.mode = mode;
    }

    public CallbackClickListener(ComponentActivity activity, EditText input1, EditText input2) {
        this.activity = activity;
        this.input1 = input1;
        this.input2 = input2;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            throw new UnsupportedOperationException("not written yet");
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone callback onclick (" + mode + ")", e);
        }
    }
}
