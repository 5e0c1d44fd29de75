/*
 * Turns the entries of two dialogs into HTTP requests to the account's configured URLs. onClick
 * reads and trims both fields, picks the phone-to-phone or the callback URL by mode, and passes
 * them to sendRequest, which other listeners also call with their own URLs. The request runs on a
 * new thread named after the request kind, and the answer comes back to the UI thread as a toast.
 * The phone-to-phone path reads phone and the callback path reads activity, so each constructor
 * fills only the fields its own path uses.
 */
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
    public EditText anumInput;
    public EditText bnumInput;
    public int mode;

    public CallbackClickListener(Phone phone, EditText anumInput, EditText bnumInput, int mode) {
        this.phone = phone;
        this.anumInput = anumInput;
        this.bnumInput = bnumInput;
        this.mode = mode;
    }

    /**
     * Leaves phone null and mode 0, so onClick takes the callback branch.
     */
    public CallbackClickListener(ComponentActivity activity, EditText anumInput, EditText bnumInput) {
        this.activity = activity;
        this.anumInput = anumInput;
        this.bnumInput = bnumInput;
    }

    /**
     * Sends a request to the provider: the URL after its leading "*", its [ANUM], [BNUM], [PIN] and [USERNAME]
     * filled in, through the engine's HTTP helper on a worker thread; the provider's answer is shown as a toast.
     */
    public static void sendRequest(final Activity activity, String url, String anum, String bnum, String pin, final String what) throws UnsupportedEncodingException {
        String template = url.trim();
        // The URL is trimmed before the star check, so a leading space does not hide the star. For
        // example, " *x?a=[ANUM]" becomes "x?a=[ANUM]".
        if (template.startsWith("*")) template = template.substring(1);
        // Each value is URL-encoded as UTF-8 before it replaces its placeholder, so "+49 1" goes
        // in as "%2B49+1". Every occurrence of a placeholder is replaced, and a placeholder absent
        // from the URL is simply ignored.
        final String request = template.replace("[ANUM]", URLEncoder.encode(anum, "UTF-8")).replace("[BNUM]", URLEncoder.encode(bnum, "UTF-8"))
                .replace("[PIN]", URLEncoder.encode(pin, "UTF-8")).replace("[USERNAME]", URLEncoder.encode(AccountInfo.username, "UTF-8"));
        AppCore.getInstance().log(3, "EVENT, phone " + what + " request: " + request);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The blocking HTTP call runs on the worker thread, but the toast must be
                    // shown back on the UI thread.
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
            String anum = anumInput.getText().toString().trim(), bnum = bnumInput.getText().toString().trim();
            if (mode == 3) {
                sendRequest(phone.getActivity(), AccountInfo.phoneToPhoneUrl, anum, bnum, "", "phonetophone");
            } else {
                // The callback number is stored before the request is sent, so it is kept even
                // when the request fails.
                AppCore.getInstance().saveSetting("last_callback_nr", anum);
                sendRequest(activity, AccountInfo.callbackUrl, anum, bnum, "", "callback");
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phone callback onclick (" + mode + ")", e);
        }
    }
}
