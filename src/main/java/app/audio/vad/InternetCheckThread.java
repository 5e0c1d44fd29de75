/*
 * Background thread that periodically checks connectivity on a shared WebPhone engine until asked
 * to stop or the engine terminates. run does one forced check, then loops: it refreshes
 * networkState, waits up to ten intervals, and detects again early on a flagged network change or
 * a successful check. Stop and wake-up signals are polled every 200 ms inside waitFor.
 */
package app.audio.vad;

import android.os.SystemClock;

import shared.voip.WebPhone;

public final class InternetCheckThread extends Thread
{
    WebPhone engine = null;
    /**
     * Volatile so that a requestStop from another thread is seen by the polling in waitFor.
     */
    volatile boolean stopRequested;
    /**
     * Last result of detectNetworkState; it starts at -1, so the state-2 shortcuts stay off until
     * a detection has run.
     */
    int networkState;
    
    public InternetCheckThread(final WebPhone engine) {
        this.stopRequested = false;
        this.networkState = -1;
        this.engine = engine;
    }
    
    // Decides whether a connectivity recheck may run now; skipped shortly after recent activity.
    public final boolean shouldRecheck() {
        // A negative elapsed time, from activity stamped in the future, is not treated as recent.
        if (this.networkState == 2 && this.engine.lastActivityTime != 0L
                && SystemClock.elapsedRealtime() - this.engine.lastActivityTime < 8000L
                && SystemClock.elapsedRealtime() - this.engine.lastActivityTime >= 0L) {
            return false;
        }
        if (!this.engine.connectivityCheckEnabled) {
            return false;
        }
        if (this.engine.isBusy()) {
            return false;
        }
        return !this.engine.pauseRecheck || this.networkState != 2;
    }
    
    public final void requestStop() {
        try {
            this.stopRequested = true;
        }
        catch (Throwable t) {}
    }
    
    @Override
    public final void run() {
        try {
            this.engine.onThreadStarted("inetcheck");
            this.engine.traceStep("inetcheck1");
            // Cleared at start, so a stop requested before the thread runs is discarded.
            this.stopRequested = false;
            long interval;
            // Random mode draws the interval from 5000–17000 ms and the first wait from 200–10000
            // ms; otherwise there is a fixed 3 s wait and an 8 s interval.
            if (this.engine.randomizeDelays) {
                interval = this.engine.randomInRange(5000, 17000);
                this.waitFor(this.engine.randomInRange(200, 10000));
            }
            else {
                this.waitFor(3000L);
                interval = 8000L;
            }
            this.engine.checkConnectivity(true);
            outer:
            while (true) {
                boolean recheck = false;
                inner:
                while (!this.stopRequested && !this.engine.isTerminating) {
                    if (this.engine.connectivityCheckEnabled) {
                        // A non-recheck pass in state 2 with activity under 8 s old skips
                        // detection, unless the clock went backwards or the engine reports the
                        // network inactive.
                        if (!recheck && this.networkState == 2 && this.engine.lastActivityTime != 0L
                                && SystemClock.elapsedRealtime() - this.engine.lastActivityTime < 8000L) {
                            final long elapsedRealtime = SystemClock.elapsedRealtime();
                            if (elapsedRealtime - this.engine.lastActivityTime < 0L || !this.engine.isNetworkActive()) {
                                this.networkState = this.engine.detectNetworkState(false, recheck);
                            }
                        }
                        else {
                            this.networkState = this.engine.detectNetworkState(false, recheck);
                        }
                    }
                    // While busy, wait an additional ten intervals before each check.
                    for (int attempt = 0; attempt < 10 && this.waitFor(interval) && (!this.engine.isBusy() || this.waitFor(10L * interval)); attempt++) {
                        // A change state of 1 or 2 is marked as 3; unless networkState is 1, the
                        // loop breaks out to detect again.
                        final int changeState = this.engine.networkChangeState;
                        if (changeState > 0 && changeState < 3) {
                            this.engine.networkChangeState = 3;
                            if (this.networkState != 1) {
                                break;
                            }
                        }
                        // Setting recheck forces the next detection past the recent-activity
                        // shortcut.
                        if (this.shouldRecheck() && this.engine.checkConnectivity(false)) {
                            recheck = true;
                            continue inner;
                        }
                    }
                    // Reached after ten waits or a break; the outer loop resets recheck to false.
                    continue outer;
                }
                return;
            }
        }
        catch (Throwable t) {}
    }
    
    // Sleeps in 200 ms steps; returns false if stopped, true when the time elapsed or a wake-up was requested.
    public final boolean waitFor(final long millis) {
        try {
            if (!this.stopRequested) {
                if (this.engine != null && !this.engine.isTerminating) {
                    // Integer division: 8000 ms gives 40 sleeps, and anything under 200 ms gives
                    // none, so the call returns true at once.
                    final long steps = millis / 200L;
                    int i = 0;
                    while (i < steps) {
                        Thread.sleep(200L);
                        if (this.engine.wakeUpRequested) {
                            this.engine.wakeUpRequested = false;
                            break;
                        }
                        if (this.stopRequested) {
                            return false;
                        }
                        if (this.engine == null || this.engine.isTerminating) {
                            return false;
                        }
                        ++i;
                    }
                    return true;
                }
            }
        }
        catch (Throwable t) {}
        // Also reached when the sleep is interrupted.
        return false;
    }
}
