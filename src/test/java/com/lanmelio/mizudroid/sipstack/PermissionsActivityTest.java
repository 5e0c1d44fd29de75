/*
 * Drives the screen for a video call, which asks for both the microphone and the camera when it
 * starts. A denial shows a dialog whose positive button asks again with the same request code, and
 * whose negative button opens the app's details page in system settings. The screen finishes with
 * RESULT_OK once all is granted, which is checked here when settings returns. The main looper is
 * idled after each click so the work those clicks post runs before the assertions.
 */
package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The permissions screen asks again, or opens the app's system settings, and closes once all is granted. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {
    @Test
    public void asksAgainAndOpensTheAppSettings() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionsActivity.class).putExtra(PermissionsActivity.EXTRA_VIDEO, true);
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class, intent).setup().get();
        ShadowActivity screen = shadowOf(activity);
        String[] both = {"android.permission.RECORD_AUDIO", "android.permission.CAMERA"};
        ShadowActivity.PermissionsRequest first = screen.getLastRequestedPermission();
        assertArrayEquals(both, first.requestedPermissions);

        // The request code the screen used, with both denied (-1 is PERMISSION_DENIED).
        activity.onRequestPermissionsResult(93, both, new int[] {-1, -1});
        assertTrue(activity.dialog.isShowing());
        activity.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, screen.getLastRequestedPermission());
        assertEquals(93, screen.getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        // Microphone granted (0), camera still denied, so the dialog shows again.
        activity.onRequestPermissionsResult(93, both, new int[] {0, -1});
        activity.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        while (settings.requestCode == 93) settings = screen.getNextStartedActivityForResult();
        assertEquals(6739, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());

        // Still open while the camera is missing.
        assertFalse(activity.isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        // Settings returns RESULT_CANCELED, yet the screen finishes because the camera was granted
        // meanwhile.
        screen.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, screen.getResultCode());
    }
}
