/*
 * Dismisses the alert whose button was pressed; any failure is logged instead of thrown.
 */
package com.lanmelio.mizudroid.app;

import android.content.DialogInterface;

import lib.core.AppCore;

/**
 * Closes the alert whose button was pressed.
 */
public class DismissListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            dialog.dismiss();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "DismissListener onClick", e);
        }
    }
}
