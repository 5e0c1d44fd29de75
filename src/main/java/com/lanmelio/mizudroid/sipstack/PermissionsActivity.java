package com.lanmelio.mizudroid.sipstack;

import android.app.Activity;

/**
 * The permissions screen: asks again for the permissions still missing, or sends the user to the app's system settings.
 */
public class PermissionsActivity extends Activity {

	public void requestMissingPermissions() {
		throw new UnsupportedOperationException("not written yet");
	}
}
