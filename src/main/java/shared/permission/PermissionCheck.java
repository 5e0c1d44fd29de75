/*
 * Asks ContextCompat whether the app holds the camera or the record-audio permission, and returns
 * PackageManager's status code for each.
 */
package shared.permission;

import android.Manifest;
import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Permission checks; 0 (PackageManager.PERMISSION_GRANTED) means granted.
 */
public class PermissionCheck {

	public static int checkCamera(Context ctx) {
		return ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA);
	}

	/**
	 * A permission that is not granted gives -1 (PERMISSION_DENIED).
	 */
	public static int checkRecordAudio(Context ctx) {
		return ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO);
	}
}
