package com.lanmelio.mizudroid.app;

import androidx.fragment.app.FragmentActivity;

/**
 * The chat screen with one peer (extras action, tofrom, tofromname, message). Its screen is a later issue.
 */
public class Chat extends FragmentActivity {
}
