package com.lanmelio.mizudroid.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import lib.core.AppCore;

/**
 * SMS code check after sign-up: started with the extras username, password, smsverify_answer and
 * smsverify_userid. The sign-up's answer carries the code that the provider sent by SMS (its
 * "code" field, e.g. sms_code:1234); a typed code that matches it saves the new account's
 * credentials (PhoneService then registers them) and closes the screen.
 */
public class SmsCodeVerify extends Activity {
    public EditText codeInput = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            AppCore.getInstance().initActivity(this, "");
            setContentView(R.layout.sms_code_verify);
            AppCore.setupWindow(this);
            AppCore.getInstance().applyActivitySettings(this);
            codeInput = (EditText) findViewById(R.id.sms_code);
            Button verify = (Button) findViewById(R.id.verify);
            AppCore.getInstance().styleButton(this, verify);
            verify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    verifyCode();
                }
            });
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "smscodeverify create", e);
        }
    }

    /** Checks the typed code; on a match saves sipusername, password and userid and finishes, else shows the failure. */
    public void verifyCode() {
        try {
            Intent intent = getIntent();
            String answer = intent.getStringExtra("smsverify_answer");
            String code = codeInput.getText().toString().trim();
            if (code.length() < 1 || !code.equals(AppCore.extractField(answer == null ? "" : answer, "code:"))) {
                AppCore.getInstance().log(2, "ERROR, smscodeverify wrong code");
                Toast.makeText(this, R.string.err_msg_sms_code, Toast.LENGTH_LONG).show();
                return;
            }
            AppCore.getInstance().saveSetting("sipusername", intent.getStringExtra("username"));
            AppCore.getInstance().saveSetting("password", intent.getStringExtra("password"));
            String userid = intent.getStringExtra("smsverify_userid");
            if (userid != null && userid.length() > 0) AppCore.getInstance().saveSetting("userid", userid);
            Settings.newAccountReady = true;
            AppCore.getInstance().log(2, "EVENT, smscodeverify code accepted, credentials saved");
            finish();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "smscodeverify verify", e);
        }
    }
}
