/*
 * Claims and releases Android audio focus for one stream on behalf of a SipSettings owner, and
 * logs focus changes through that owner. init stores the AudioManager that requestFocus and
 * release both use. Each system call sits in its own try, so one failing step does not stop the
 * later ones. The focused flag pairs the two methods: requestFocus acts only when focus is not
 * held and records the stream, and release acts only when it is held and undoes the same steps for
 * that recorded stream.
 */
package app.audio.vad;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.media.AudioManager;
import android.os.Build;

import audiofocus.AudioFocusBase;
import com.lanmelio.mizudroid.sipstack.SipSettings;

@TargetApi(Build.VERSION_CODES.FROYO)
public final class AudioFocusController extends AudioFocusBase
{
    public SipSettings owner=null;
    public boolean focused=false;
    public int streamType=0;
    public AudioManager audioManager;
    /**
     * Only logs the change; a loss or gain of focus reported here does not alter focused or any
     * stream setting.
     */
    public AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            try {
                if (owner != null)
                    owner.log(5,"EVENT, Focus changed", false);
            } catch (Exception ignored) {}
        }
    };

    @Override
    public final void init(SipSettings owner,AudioManager audioManager)
    {
        this.owner = owner;
        this.audioManager = audioManager;
    }

    @Override
    public final void requestFocus(int stream)
    {
        if (!focused) {
            if (owner != null)
                owner.log(5, "EVENT,set audio focus 8", false);
            try {audioManager.registerMediaButtonEventReceiver((ComponentName) null);} catch (Exception ignored) {}
            try {
                streamType=stream;
                // Below API level M the stream is also soloed; release unsolos streamType under
                // the same check, so the two calls stay matched.
                if (SipSettings.getApiLevel()<Build.VERSION_CODES.M) audioManager.setStreamSolo(stream, true);
            }catch (Exception ignored) {}
            try {audioManager.requestAudioFocus(focusListener, stream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);}catch (Exception ignored) {}
            // Set even when the calls above failed, so a second requestFocus does nothing until
            // release runs.
            focused = true;
        }
    }

    @Override
    public final void release()
    {
        if (focused) {
            try {audioManager.unregisterMediaButtonEventReceiver((ComponentName) null);}catch (Exception ignored) {}
            try {if (SipSettings.getApiLevel()<Build.VERSION_CODES.M) audioManager.setStreamSolo(streamType, false);}catch (Exception ignored) {}
            try {audioManager.abandonAudioFocus(focusListener);}catch (Exception ignored) {}
            try {
                focused = false;
            } catch (Exception ignored) {}
        }
    }


}
