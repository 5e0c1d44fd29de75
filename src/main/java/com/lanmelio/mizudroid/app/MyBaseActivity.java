package com.lanmelio.mizudroid.app;

import android.app.Activity;

/**
 * The base of the app's plain screens (sign-up, contact editor).
 */
public class MyBaseActivity extends Activity {
}
