package app.audio.vad;

/**
 * Per-call incoming audio level statistics, fed by VoiceActivityDetector.
 */
public final class CallStats {
    public long levelSum = 0L;
    public long levelCount = 0L;
    public long levelMax = 0L;
    public boolean levelUpdated = false;
}
