package com.lanmelio.mizudroid.sipstack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.lanmelio.mizudroid.app.R;

import java.util.ArrayList;
import java.util.List;

import app.audio.vad.AppSettingsListener;
import app.audio.vad.PermissionRetryListener;
import shared.permission.PermissionCheck;

/**
 * The permissions screen: asks again for the permissions still missing, or sends the user to the app's system settings.
 */
public class PermissionsActivity extends Activity {
	/** Intent extra: the call is a video call, so the camera is needed too. */
	public static final String EXTRA_VIDEO = "video";
	/** The dialog shown after a refusal: ask again (PermissionRetryListener) or the app's settings (AppSettingsListener). */
	public AlertDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			requestMissingPermissions();
		} catch (Throwable e) {
			SipSettings.getInstance().logException(2, "PermissionsActivity onCreate", e);
		}
	}

	/** The permissions a call needs that are not granted: RECORD_AUDIO, and CAMERA for a video call. */
	public String[] getMissingPermissions() {
		List<String> missing = new ArrayList<String>();
		if (PermissionCheck.checkRecordAudio(this) != PackageManager.PERMISSION_GRANTED) missing.add("android.permission.RECORD_AUDIO");
		if (getIntent().getBooleanExtra(EXTRA_VIDEO, false) && PermissionCheck.checkCamera(this) != PackageManager.PERMISSION_GRANTED) missing.add("android.permission.CAMERA");
		return missing.toArray(new String[0]);
	}

	/** Asks for the missing permissions; when none is missing the screen closes. */
	public void requestMissingPermissions() {
		String[] missing = getMissingPermissions();
		if (missing.length == 0) {
			setResult(RESULT_OK);
			finish();
			return;
		}
		ActivityCompat.requestPermissions(this, missing, 93);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		try {
			onPermissionsChecked();
		} catch (Throwable e) {
			SipSettings.getInstance().logException(2, "PermissionsActivity onRequestPermissionsResult", e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// 6739: back from the app's system settings (AppSettingsListener)
			if (requestCode == 6739) onPermissionsChecked();
		} catch (Throwable e) {
			SipSettings.getInstance().logException(2, "PermissionsActivity onActivityResult", e);
		}
	}

	/** Closes the screen when all is granted, else shows the dialog; leaving it with back closes the screen. */
	private void onPermissionsChecked() {
		if (getMissingPermissions().length == 0) {
			setResult(RESULT_OK);
			finish();
			return;
		}
		dialog = new AlertDialog.Builder(this).setTitle(R.string.permissions_title).setMessage(R.string.permissions_message)
				.setPositiveButton(R.string.permissions_retry, new PermissionRetryListener(this))
				.setNegativeButton(R.string.permissions_settings, new AppSettingsListener(this))
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface cancelledDialog) {
						finish();
					}
				}).show();
	}
}
