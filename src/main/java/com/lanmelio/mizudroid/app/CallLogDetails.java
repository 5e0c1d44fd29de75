package com.lanmelio.mizudroid.app;

import androidx.fragment.app.FragmentActivity;

/**
 * The details of one call log entry (extras name, number, date, type). Its screen is a later issue.
 */
public class CallLogDetails extends FragmentActivity {
}
