package com.lanmelio.mizudroid.app;

import android.app.Activity;
import android.os.Bundle;

/**
 * SMS code check after sign-up: started with the extras username, password, smsverify_answer and
 * smsverify_userid.
 */
public class SmsCodeVerify extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        throw new UnsupportedOperationException("not written yet");
    }
}
