package com.lanmelio.mizudroid.app;

import android.app.Application;
import android.content.Context;

/**
 * The application object; it keeps the application context for code that has no screen at hand.
 */
public class MyApplication extends Application {
    public static Context appContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
