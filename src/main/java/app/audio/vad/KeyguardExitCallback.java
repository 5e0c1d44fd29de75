/*
 * Keyguard exit callback that ignores the result, whether or not the device was unlocked.
 */
package app.audio.vad;

import android.app.KeyguardManager;

public final class KeyguardExitCallback implements KeyguardManager.OnKeyguardExitResult {
    @Override
    public final void onKeyguardExitResult(boolean unlocked) {
    }
}
