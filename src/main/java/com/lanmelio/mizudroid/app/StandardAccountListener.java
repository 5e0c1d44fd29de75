/*
 * Handles the standard button of the account type dialog: it cancels the dialog and sends a
 * request with COUNT set to "1" and action "newuserdid", the counterpart of the premium button,
 * which uses "3".
 */
package com.lanmelio.mizudroid.app;

import android.app.AlertDialog;
import android.view.View;

import lib.core.AppCore;

public final class StandardAccountListener implements View.OnClickListener {

    public StandardAccountListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        dialog.cancel();
        AppCore.getInstance().log(5, "EVENT, newusersignup ChooseAccountType standard onclick");
        String req_uri = "".replace("COUNT", "1");
        AppCore.getInstance().sendHttpRequest(req_uri, "", "", "", "", "newuserdid");
    }

    public final AlertDialog dialog;
}
