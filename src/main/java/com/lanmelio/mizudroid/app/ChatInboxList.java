package com.lanmelio.mizudroid.app;

import androidx.fragment.app.FragmentActivity;

/**
 * The chat inbox: the list of conversations. Its screen is a later issue.
 */
public class ChatInboxList extends FragmentActivity {
}
