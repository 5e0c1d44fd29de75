package common.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import com.lanmelio.mizudroid.app.Phone;
import com.lanmelio.mizudroid.app.PhoneService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import lib.core.AccountInfo;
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

    /**
     * Sends a request to the provider: the URL after its leading "*", its [ANUM], [BNUM], [PIN] and [USERNAME]
     * filled in, through the engine's HTTP helper on a worker thread; the provider's answer is shown as a toast.
     */
    public static void sendRequest(final Activity activity, String url, String anum, String bnum, String pin, final String what) throws UnsupportedEncodingException {
        String template = url.trim();
        if (template.startsWith("*")) template = template.substring(1);
        final String request = template.replace("[ANUM]", URLEncoder.encode(anum, "UTF-8")).replace("[BNUM]", URLEncoder.encode(bnum, "UTF-8"))
                .replace("[PIN]", URLEncoder.encode(pin, "UTF-8")).replace("[USERNAME]", URLEncoder.encode(AccountInfo.username, "UTF-8"));
        AppCore.getInstance().log(3, "EVENT, phone " + what + " request: " + request);
        new Thread(new Runnable() {
            public void run() {
                try {
                    final String answer = PhoneService.instance.sipStack.API_HTTPReq(request, what);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, answer, Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (Throwable e) {
                    AppCore.getInstance().logException(2, "phone " + what + " request", e);
                }
            }
        }, what).start();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            String a = input1.getText().toString().trim(), b = input2.getText().toString().trim();
            if (mode == 3) {
                sendRequest(phone.getActivity(), AccountInfo.phoneToPhoneUrl, a, b, "", "phonetophone");
            } else {
                AppCore.getInstance().saveSetting("last_callback_nr", a);
                sendRequest(activity, AccountInfo.callbackUrl, a, b, "", "callback");
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone callback onclick (" + mode + ")", e);
        }
    }
}
