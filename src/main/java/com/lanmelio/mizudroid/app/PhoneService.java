package com.lanmelio.mizudroid.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The background service that owns the SIP stack and the app's shared lists.
 */
public class PhoneService extends Service {
    // members: dialer, call log, tab host
    // members: contacts
    // members: accounts
    // members: sign-up
    // members: sipstack, audio helpers

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
