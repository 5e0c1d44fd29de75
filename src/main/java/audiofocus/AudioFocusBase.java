package audiofocus;

import android.media.AudioManager;

import com.lanmelio.mizudroid.sipstack.SipSettings;

/**
 * Base of the engine's audio focus helpers: init with the settings object and the AudioManager,
 * then request focus for a stream during a call and release it afterwards.
 */
public abstract class AudioFocusBase {
    public abstract void init(SipSettings owner, AudioManager audioManager);

    public abstract void requestFocus(int stream);

    public abstract void release();
}
