/*
 * Tab host that records in AppCore.tabHostAttachFailed whether attaching to the window succeeded.
 */
package com.lanmelio.mizudroid.app;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.fragment.app.FragmentTabHost;

import lib.core.AppCore;

public class MyCustomFragmentTabHost extends FragmentTabHost {
    public MyCustomFragmentTabHost(Context context) {
        super(context);
    }

    public MyCustomFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onAttachedToWindow() {
        try {
            super.onAttachedToWindow();
            AppCore.tabHostAttachFailed = false;
        } catch (Throwable e) {
            // Any Throwable from the framework attach is caught, flagged and logged instead of
            // being thrown.
            AppCore.tabHostAttachFailed = true;
            Log.v("EXCEPTION", "MyCustomFragmentTabHost onAttachedToWindow", e);
        }
    }
}
