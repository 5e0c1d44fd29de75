/*
 * Runnable that grants a WebView permission request every resource it asked for; WebphoneFragment
 * runs it on the UI thread.
 */
package app.audio.vad;

import android.webkit.PermissionRequest;

public final class PermissionGrantTask implements Runnable {
    public final PermissionRequest request;

    public PermissionGrantTask(PermissionRequest request) {
        this.request = request;
    }

    @Override
    public final void run() {
        request.grant(request.getResources());
    }
}
