package com.lanmelio.mizudroid.app;

import androidx.fragment.app.FragmentActivity;

/**
 * The details of one contact or number (extras contact_id, is_contact, name, number). Its screen is a later issue.
 */
public class ContactDetails extends FragmentActivity {
    /** The name last saved by the contact editor. */
    public static String lastEditedName = "";
}
