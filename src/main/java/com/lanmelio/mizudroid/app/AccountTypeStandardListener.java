/*
 * Closes the account-type dialog when its standard button is clicked, logs the choice and asks
 * AppCore to send a request tagged "newuserdid"; any Throwable is logged instead of reaching the
 * click dispatcher.
 */
package com.lanmelio.mizudroid.app;

import android.app.AlertDialog;
import android.view.View;

import lib.core.AppCore;

public final class AccountTypeStandardListener implements View.OnClickListener		{
	public final AlertDialog	dialog;
	
	public AccountTypeStandardListener(AlertDialog	dialog)
	{
		this.dialog=dialog;
	}
	
    @Override
    public final void onClick(View v) {
    	try {
            dialog.cancel();
            AppCore.getInstance().log(5, "EVENT, newusereg ChooseAccountType standard onclick");

            String did = "".replace("COUNT", "1");

            AppCore.getInstance().sendHttpRequest(did, "", "", "", "",  "newuserdid");
    	} catch(Throwable ex) {
            AppCore.getInstance().logException(3,"set onclick for view 31",ex);
        }
    }
}
