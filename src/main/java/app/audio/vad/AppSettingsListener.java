/*
 * Dialog button handler that opens the system app-details settings screen for the owning
 * PermissionsActivity, so the user can grant permissions there; the result returns to that
 * activity under request code 6739.
 */
package app.audio.vad;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.lanmelio.mizudroid.sipstack.PermissionsActivity;

public final class AppSettingsListener implements DialogInterface.OnClickListener {
    public final PermissionsActivity activity;

    public AppSettingsListener(PermissionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // A package URI built from the activity's own package name makes the settings screen show
        // this app rather than a general list.
        Uri packageUri = Uri.fromParts("package", activity.getPackageName(), null);
        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
        activity.startActivityForResult(settingsIntent, 6739);
    }
}
