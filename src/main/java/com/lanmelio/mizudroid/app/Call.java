package com.lanmelio.mizudroid.app;

import androidx.fragment.app.FragmentActivity;

import lib.core.AppCore;

/**
 * The in-call screen: places or reopens a call (extras number, type, isvideocall). Its screen is a later issue.
 */
public class Call extends FragmentActivity {
    /** True when the dialer reopens the ongoing call instead of placing a new one. */
    public static boolean reopenCall = false;

    /** The id of the phonebook contact with this number or SIP URI, "" when none. */
    public static String findContactId(String number) {
        String[] contact = AppCore.findContact(number);
        return contact == null ? "" : contact[0];
    }

    /** The name of the phonebook contact with this number, else the name the contact editor stored for it, else "". */
    public static String resolveContactName(String number, boolean reserved) {
        String[] contact = AppCore.findContact(number);
        String stored = AppCore.contactNames.get(number);
        return contact != null ? contact[1] : stored != null ? stored : "";
    }
}
