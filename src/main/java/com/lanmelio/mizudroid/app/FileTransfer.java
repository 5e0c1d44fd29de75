package com.lanmelio.mizudroid.app;

import androidx.fragment.app.FragmentActivity;

/**
 * The file transfer screen (extra destination: the picked number). Its screen is a later issue.
 */
public class FileTransfer extends FragmentActivity {
}
