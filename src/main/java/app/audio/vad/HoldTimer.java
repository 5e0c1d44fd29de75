package app.audio.vad;

import android.os.SystemClock;

import com.lanmelio.mizudroid.sipstack.SipSettings;

/**
 * A named hold time: isElapsed tells whether holdMs have passed since it was created or last reset.
 */
public final class HoldTimer {
    public SipSettings owner;
    public long holdMs;
    public String name;
    public long startTime = SystemClock.elapsedRealtime();

    public HoldTimer(SipSettings owner, long holdMs, String name) {
        this.owner = owner;
        this.holdMs = holdMs;
        this.name = name;
    }

    public final boolean isElapsed() {
        return SystemClock.elapsedRealtime() - startTime >= holdMs;
    }

    public final void reset() {
        startTime = SystemClock.elapsedRealtime();
    }
}
