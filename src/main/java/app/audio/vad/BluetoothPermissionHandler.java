/*
 * Writes a level-5 event line to the shared settings log when Bluetooth permission is granted.
 */
package app.audio.vad;

import callbacks.AudioFocusBase;
import com.lanmelio.mizudroid.sipstack.SipSettings;

public final class BluetoothPermissionHandler extends AudioFocusBase
{
    @Override
    public final void onPermissionGranted() {
        SipSettings.getInstance().log(5, "EVENT, bluetooth permission granted", false);
    }
}
