package app.audio.vad;

/**
 * One call as the audio helpers see it; stats holds its incoming level statistics.
 */
public final class CallRecord {
    public CallStats stats = null;
}
