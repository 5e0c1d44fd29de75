package com.lanmelio.mizudroid.app;

import androidx.fragment.app.FragmentActivity;

/**
 * The main activity: a tab host with the dialer, contacts and call log tabs.
 */
public class TabAct extends FragmentActivity {
    // members: dialer, call log, tab host
    // members: contacts
    // members: accounts
    // members: sign-up
    // members: sipstack, audio helpers
}
