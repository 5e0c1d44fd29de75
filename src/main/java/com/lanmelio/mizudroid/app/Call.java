package com.lanmelio.mizudroid.app;

import androidx.fragment.app.FragmentActivity;

/**
 * The in-call screen: places or reopens a call (extras number, type, isvideocall). Its screen is a later issue.
 */
public class Call extends FragmentActivity {
    /** True when the dialer reopens the ongoing call instead of placing a new one. */
    public static boolean reopenCall = false;

    public static String findContactId(String number) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String resolveContactName(String number, boolean reserved) {
        throw new UnsupportedOperationException("not written yet");
    }
}
