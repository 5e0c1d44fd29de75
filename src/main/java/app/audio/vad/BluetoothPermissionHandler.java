package app.audio.vad;

import callbacks.AudioFocusBase;

public final class BluetoothPermissionHandler extends AudioFocusBase
{
    @Override
    public final void onPermissionGranted() {
        // This only logs the grant. Nothing else happens here.
        SipEngine.getInstance().logEvent(5, "EVENT, bluetooth permission granted", false);
    }
}
