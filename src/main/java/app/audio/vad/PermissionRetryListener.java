/*
 * Dialog button handler that asks the owning PermissionsActivity to request its missing
 * permissions again; the dialog and the button pressed are ignored.
 */
package app.audio.vad;

import android.content.DialogInterface;

import com.lanmelio.mizudroid.sipstack.PermissionsActivity;

public final class PermissionRetryListener implements DialogInterface.OnClickListener {
    public final PermissionsActivity activity;

    public PermissionRetryListener(PermissionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.requestMissingPermissions();
    }
}
