/*
 * Voice activity detection over signed 16-bit audio in 160-byte frames of 80 samples.
 * processBuffer splits a buffer into frames for processFrame. For each frame, processFrame
 * computes one level, adds it to the shared SipSettings level statistics, may apply automatic gain
 * in place, and compares the level with an adaptive threshold to decide between talk and silence.
 * The threshold, hold counters and timers persist in this object's fields, so frames must be fed
 * in order to one instance. isTalking and getVadStatus read the outcome, reporting silence instead
 * once packets have stopped for over a second.
 */
package app.audio.vad;

import android.os.SystemClock;

import pcm.AudioSamples;
import com.lanmelio.mizudroid.sipstack.SipSettings;

public final class VoiceActivityDetector {

    public SipSettings client = null;
    public boolean outgoing;
    public int mode;
    public String label;
    public int currentLevel;
    public long lastPacketTime;
    /**
     * Starts at -1, is 0 while packets have stopped for over a second, and is 1 after they resume;
     * it only decides which log messages are written, not what isTalking or getVadStatus return.
     */
    public int receiveState = -1;
    public long lastUpdateTime = SystemClock.elapsedRealtime();
    public long lastModeChangeTime = SystemClock.elapsedRealtime();
    public int modeChangeCount = 0;
    public int changeCount = 0;
    public long lastActivityTime = 0L;
    public int thresholdChanges = 0;
    public int silenceHoldFrames = 0;
    public int talkHoldFrames = 0;
    public int frameThresholdBase = 0;
    /**
     * The -2 sentinel marks the frame constants as unset; processFrame sets this to 80 samples on
     * its first full pass, together with the hold counts and the window base.
     */
    public int frameLength = -2;
    public boolean talking = false;
    /**
     * -2 silence, -1 probably silence, 1 probably talk, 2 talk, and initially 0, matching the
     * descriptions printed by log.
     */
    public int vadStatus = 0;
    public int lastReportedStatus = 0;
    public HoldTimer talkTimer = null;
    public HoldTimer invalidLengthTimer = null;
    public HoldTimer unusableTimer = null;
    /**
     * Consecutive frames that disagree with the current talking state; reset whenever a frame
     * agrees.
     */
    public int pendingFrames = 0;
    /**
     * A value of 0 means uninitialised; the first detection frame with a level above 1 sets it to
     * two thirds of that level.
     */
    public int threshold = 0;
    /**
     * Lowest level among above-threshold frames and highest among below-threshold frames in the
     * current statistics window; both reset with the counts at each flip and at each window end.
     */
    public int minLevel = Integer.MAX_VALUE;
    public int maxLevel = 0;
    public int talkCount = 0;
    public int silenceCount = 0;
    /**
     * Multiplier applied to samples in modes 3 and 5, kept between 0.25 and 4.
     */
    public float autoGain = 1.0F;
    /**
     * Milliseconds between gain checks: 3000 at first, 8000 after a gain change, and otherwise
     * stretched to 30000 and then 60000.
     */
    public long gainInterval = 3000L;
    public long gainSampleTime = SystemClock.elapsedRealtime();
    public long gainSampleCount = 0L;
    public long gainSum = 0L;
    /**
     * A value below -999 means no reference yet. The first completed gain window stores its
     * average here, and it is never changed afterwards.
     */
    public float averageLevel = -1000.0F;
    /**
     * Raised by bad buffer lengths and out-of-range levels and lowered by usable frames; while
     * positive, frames are forced toward talk and threshold work is skipped.
     */
    public int unusableCount = 0;
    public CallRecord callRecord = null;

    public VoiceActivityDetector(boolean outgoing, SipSettings client, int mode, String label) {
        this.outgoing = outgoing;
        this.client = client;
        this.label = label;
        this.mode = mode;
    }

    /**
     * Step size for threshold nudges, shrinking as the detector settles. It is 3 with fewer than 2
     * flips, fewer than 200 threshold changes and under 10 s since the first detection frame; 2
     * within 6 flips, 1000 changes and 40 s; otherwise 1. While lastActivityTime is still 0, the
     * elapsed time is measured from boot.
     */
    public final int getHangoverLevel() {
        return this.changeCount <= 12 && this.thresholdChanges <= 4000 && SystemClock.elapsedRealtime() - this.lastActivityTime <= 120000L ? (this.changeCount < 2 && this.thresholdChanges < 200 && SystemClock.elapsedRealtime() - this.lastActivityTime < 10000L ? 3 : (this.changeCount < 6 && this.thresholdChanges < 1000 && SystemClock.elapsedRealtime() - this.lastActivityTime < 40000L ? 2 : 1)) : 1;
    }

    /**
     * If a packet was seen but none has arrived for over 1000 ms, silence is returned regardless
     * of talking. A lastPacketTime of 0 means processBuffer never accepted a packet in an active
     * mode, so the stored state is returned.
     */
    public final boolean isTalking() {
        if (this.lastPacketTime != 0L && SystemClock.elapsedRealtime() - this.lastPacketTime > 1000L) {
            if (this.receiveState != 0 && this.client.logLevel > 5) {
                this.log(6, "EVENT,vad status changed to silence because no packets received");
            }

            this.receiveState = 0;
            return false;
        } else {
            if (this.receiveState == 0 && this.lastPacketTime != 0L) {
                if (this.client.logLevel > 5) {
                    this.log(6, "EVENT,vad status restored because packets receive");
                }

                this.receiveState = 1;
            }

            return this.talking;
        }
    }

    /**
     * Same timeout rule as isTalking, returning -2 on timeout. Because the two methods share
     * receiveState, whichever runs first after a timeout or a restart logs the change.
     */
    public final int getVadStatus() {
        if (this.lastPacketTime != 0L && SystemClock.elapsedRealtime() - this.lastPacketTime > 1000L) {
            if (this.receiveState != 0 && this.client.logLevel > 5) {
                this.log(6, "EVENT,vad status changed to silence because no packets received");
            }

            this.receiveState = 0;
            return -2;
        } else {
            if (this.receiveState == 0 && this.lastPacketTime != 0L) {
                if (this.client.logLevel > 5) {
                    this.log(6, "EVENT,vad status restored because packets receive");
                }

                this.receiveState = 1;
            }

            return this.vadStatus;
        }
    }

    /**
     * Returns false for a length below 1. Returns true without analysis when mode is 0 or below,
     * and then lastPacketTime is left unchanged. Lengths that are multiples of 160 are cut into
     * frames processed in order, and the last frame's result is returned; for example, 480 bytes
     * gives frames at offsets 0, 160 and 320.
     */
    public final boolean processBuffer(byte[] buffer, int length) {
        if (length < 1) {
            return false;
        } else if (this.mode <= 0) {
            return true;
        } else {
            this.lastPacketTime = SystemClock.elapsedRealtime();
            if (length == 160) {
                return this.processFrame(buffer, 0);
            } else {
                int i;
                if (length == 320) {
                    this.processFrame(buffer, 0);
                    return this.processFrame(buffer, 160);
                } else if (length % 160 == 0) {
                    boolean result = false;

                    for(i = 0; i < length; i += 160) {
                        result = this.processFrame(buffer, i);
                    }

                    return result;
                } else {
                    // Any other length cannot be split into frames. It is counted as unusable and
                    // forces talk once invalidLengthTimer has elapsed, and that timer restarts on
                    // entry into talk.
                    ++this.unusableCount;
                    if (this.unusableCount == 1 && this.client.logLevel > 5) {
                        this.log(6, "WARNING,buffer length is unusable " + Integer.toString(length));
                    }

                    if (this.invalidLengthTimer == null) {
                        this.invalidLengthTimer = new HoldTimer(this.client, 10L, "VADinvalidlength");
                    }

                    if (this.talking || this.invalidLengthTimer.isElapsed()) {
                        if (!this.talking) {
                            this.invalidLengthTimer.reset();
                        }

                        this.vadStatus = 1;
                        this.talking = true;
                    }

                    return this.talking;
                }
            }
        }
    }

    /**
     * Stages run in order: talk hold, level and statistics, usability check, optional gain, then
     * the threshold decision and adaptation. Each stage may return early. Reads 160 bytes starting
     * at offset.
     */
    public final boolean processFrame(byte[] buffer, int offset) {
        int i;
        if (this.talkTimer == null) {
            this.talkTimer = new HoldTimer(this.client, 130L, "VADprocess");
        }

        // talkTimer is reset on every transition to talk. Until it elapses, frames are reported
        // as talk and no level or threshold work is done.
        if (!this.talkTimer.isElapsed()) {
            this.vadStatus = 1;
            this.talking = true;
            return true;
        } else {
            // Runs only while frameLength holds its sentinel. Afterwards, leaving talk needs 60
            // consecutive quiet frames, entering talk needs one loud frame, and window sizes scale
            // from 80.
            if (this.frameLength * 2 != 160) {
                this.frameLength = 80;
                this.silenceHoldFrames = 1;
                this.talkHoldFrames = 60;
                this.frameThresholdBase = this.frameLength;
            }

            this.currentLevel = 0;
            int peak = 0;

            // 16-bit little-endian PCM samples
            for(i = offset; i < offset + 160; i += 2) {
                int value = (short) (buffer[i] & 0xff | buffer[i + 1] << 8);
                if ((value > 932735 || value < -932735) && this.client.logLevel > 5) {
                    this.log(6, "WARNING, invalid frame value: " + Integer.toString(value));
                }

                if (value < 0) {
                    value *= -1;
                }

                this.currentLevel += value;
                // Samples are made non-negative first, so the running sum never falls and peak
                // ends equal to the full sum; peak / 80 below is therefore the mean absolute value
                // again.
                if (this.currentLevel > peak) {
                    peak = this.currentLevel;
                }
            }

            // Mean absolute sample of the frame, measured before any gain applied in this call;
            // this raw mean feeds the shared level sums.
            this.currentLevel /= 80;
            if (this.outgoing) {
                this.client.outgoingLevelSum += this.currentLevel;
                ++this.client.outgoingLevelCount;
                if (this.currentLevel > this.client.outgoingLevelMax) {
                    this.client.outgoingLevelMax = this.currentLevel;
                }

                this.client.outgoingLevelUpdated = true;
            } else {
                this.client.incomingLevelSum += this.currentLevel;
                ++this.client.incomingLevelCount;
                if (this.currentLevel > this.client.incomingLevelMax) {
                    this.client.incomingLevelMax = this.currentLevel;
                }

                this.client.incomingLevelUpdated = true;
                // Per-call statistics are updated only for incoming audio, and only while the
                // settings report a call and a call record with stats is attached.
                if (this.client.callCount > 0 && this.callRecord != null && this.callRecord.stats != null) {
                    this.callRecord.stats.levelSum += this.currentLevel;
                    ++this.callRecord.stats.levelCount;
                    if (this.currentLevel > this.callRecord.stats.levelMax) {
                        this.callRecord.stats.levelMax = this.currentLevel;
                    }

                    this.callRecord.stats.levelUpdated = true;
                }
            }

            // Each signed sample is measured against the mean absolute level, not the signed mean.
            double variance = 0.0;

            for(i = offset; i < offset + 160; i += 2) {
                variance += Math.pow((short) (buffer[i] & 0xff | buffer[i + 1] << 8) - this.currentLevel, 2.0);
            }

            variance /= 80.0;
            this.currentLevel += peak / 80;
            this.currentLevel += (int)Math.sqrt(variance);
            // The level is (mean abs + mean abs + sqrt(variance)) / 25. Samples alternating +1000
            // and -1000 give variance 2000000, whose square root is about 1414, so the level is
            // (2000 + 1414) / 25 = 136. A constant 1000 gives 2000 / 25 = 80, and all zeros give
            // 0.
            this.currentLevel /= 25;
            if (this.currentLevel < 0) {
                if (this.client.logLevel > 5) {
                    this.log(6, "WARNING,invalid level value: " + Integer.toString(this.currentLevel));
                }

                ++this.unusableCount;
            } else if (this.currentLevel > 932635) {
                ++this.unusableCount;
                if (this.unusableCount == 1 && this.client.logLevel > 5) {
                    this.log(5, "WARNING,signal is unusable " + Integer.toString(this.currentLevel));
                }
            }

            // A frame with a level strictly between 0 and 927000 pays back up to two unusable
            // counts. A level of exactly 0 pays back nothing, so silent frames do not clear the
            // state.
            if (this.unusableCount > 0 && this.currentLevel < 927000 && this.currentLevel > 0) {
                --this.unusableCount;
                if (this.unusableCount > 0) {
                    --this.unusableCount;
                }

                if (this.unusableCount <= 0 && this.client.logLevel > 5) {
                    this.log(5, "EVENT,signal return to usable " + Integer.toString(this.currentLevel));
                }
            }

            // While unusable counts remain, talk is forced once unusableTimer has elapsed, and
            // gain and level-based detection are skipped for this frame.
            if (this.unusableCount > 0) {
                if (this.unusableTimer == null) {
                    this.unusableTimer = new HoldTimer(this.client, 10L, "VADunusable");
                }

                if (this.talking || this.unusableTimer.isElapsed()) {
                    if (!this.talking) {
                        this.unusableTimer.reset();
                    }

                    this.vadStatus = 1;
                    this.talking = true;
                }

                return this.talking;
            } else {
                // automatic gain control
                if ((this.mode == 3 || this.mode == 5) && (this.client.isInCall() || this.client.lineCount > 0)) {
                    // Runs only in modes 3 and 5 while a call or line is active. At most 10000
                    // levels are summed per window. Once gainInterval ms have passed, the average
                    // is the sum divided by gainInterval, not by the sample count.
                    if (this.gainSampleCount < 10000L) {
                        this.gainSum += this.currentLevel;
                        ++this.gainSampleCount;
                    }

                    if (SystemClock.elapsedRealtime() - this.gainSampleTime > this.gainInterval && this.gainSampleCount > 0L) {
                        this.gainSampleTime = SystemClock.elapsedRealtime();
                        int average = (int)(this.gainSum / this.gainInterval);
                        this.gainSum = 0L;
                        this.gainSampleCount = 0L;
                        // The first window stores the reference. Later windows compare ratio =
                        // reference / average with the gain: a gap over 0.2 moves the gain 20%
                        // toward the ratio and sets the interval to 8000 ms. For example,
                        // reference 10, average 5 and gain 1.0 give ratio 2.0 and gain 1.2. An
                        // average of 0 makes the float ratio infinite, which also raises the gain.
                        if (this.averageLevel < -999.0F) {
                            this.averageLevel = average;
                        } else {
                            float ratio = this.averageLevel / average;
                            double deviation = ratio - this.autoGain;
                            if (deviation > 0.2D || deviation < -0.2D) {
                                if (ratio > this.autoGain) {
                                    this.autoGain = (float)(this.autoGain * 1.2D);
                                } else if (ratio < this.autoGain) {
                                    this.autoGain = (float)(this.autoGain * 0.8D);
                                }

                                this.gainInterval = 8000L;
                                if (this.autoGain > 4.0D) {
                                    this.autoGain = 4.0F;
                                } else if (this.autoGain < 0.25D) {
                                    this.autoGain = 0.25F;
                                }

                                if (this.client.logLevel >= 5) {
                                    this.log(5, "EVENT,average signal level is " + Integer.toString(average) + ". auto gain set to: " + Float.toString(this.autoGain));
                                }
                            } else {
                                this.gainInterval = this.gainInterval < 30000L ? 30000L : 60000L;
                            }
                        }
                    }

                    // Samples are rewritten in the caller's buffer, clamped to the range -32767 to
                    // 32766; detection below still uses the level measured before scaling.
                    if (this.autoGain != 1.0F) {
                        for(i = offset; i < offset + 160; i += 2) {
                            int sample = AudioSamples.readSample(buffer, i);
                            int scaled = Math.round(sample * this.autoGain);
                            if (scaled <= -32768) {
                                scaled = -32767;
                            } else if (scaled >= 32767) {
                                scaled = 32766;
                            }

                            scaled = (short)scaled;
                            AudioSamples.writeSample(scaled, buffer, i);
                        }
                    }

                    // In mode 3 with a call or line active, the code only levels the audio: it
                    // reports talk without touching talking or vadStatus.
                    if (this.mode == 3) {
                        return true;
                    }
                }

                // Set once, on the first frame to reach detection; getHangoverLevel and the window
                // sizing measure from it.
                if (this.lastActivityTime == 0L) {
                    this.lastActivityTime = SystemClock.elapsedRealtime();
                }

                int level = this.currentLevel;
                boolean aboveThreshold = level > this.threshold;
                int delta;
                // When the frame agrees with the state, the status is ±2, or ±1 when the level is
                // within 4 of the threshold, and the disagreement count restarts.
                if (this.talking == aboveThreshold) {
                    this.vadStatus = this.talking ? 2 : -2;
                    if ((delta = this.threshold - level) > -5 && delta < 5) {
                        if (this.talking) {
                            this.vadStatus = 1;
                        } else {
                            this.vadStatus = -1;
                        }
                    }

                    this.pendingFrames = 0;
                    // After more than 13 s with no flip or nudge, the threshold is nudged. While
                    // loud, it rises by the hangover step, but only while under 40000. While
                    // quiet, it falls by 1, but only while above 10. For example, stuck in talk at
                    // 50 with step 2 gives 52.
                    if (SystemClock.elapsedRealtime() - this.lastUpdateTime > 25000L || SystemClock.elapsedRealtime() - this.lastUpdateTime > 13000L) {
                        this.lastUpdateTime = SystemClock.elapsedRealtime();
                        if (aboveThreshold) {
                            if (this.threshold < 40000) {
                                ++this.thresholdChanges;
                                this.threshold += this.getHangoverLevel();
                                if (this.client.logLevel > 5) {
                                    this.log(6, "EVENT,Too much talk. increasing treshold to " + Integer.toString(this.threshold));
                                }
                            }
                        } else if (this.threshold > 10) {
                            this.thresholdChanges += this.getHangoverLevel();
                            --this.threshold;
                            if (this.client.logLevel > 5) {
                                this.log(6, "EVENT,Too much silence. decreasing treshold to " + Integer.toString(this.threshold));
                            }
                        }
                    }
                } else {
                    // Talk ends only after 60 consecutive quiet frames, while silence ends on a
                    // single loud frame. While waiting to leave talk, frames after the fifth
                    // report status 1.
                    ++this.pendingFrames;
                    if (this.pendingFrames < (this.talking ? this.talkHoldFrames : this.silenceHoldFrames)) {
                        if (this.talking && this.pendingFrames > 5) {
                            this.vadStatus = 1;
                        } else if (!this.talking) {
                            this.vadStatus = -1;
                        }
                    } else {
                        // On a flip to talk, talkTimer restarts; on every flip the window statistics are cleared.
                        this.talking = !this.talking;
                        if (this.talking) this.talkTimer.reset();
                        if (this.talking) {
                            this.vadStatus = 2;
                        } else {
                            this.vadStatus = -2;
                        }

                        if ((delta = this.threshold - this.currentLevel) > -5 && delta < 5) {
                            if (this.talking) {
                                this.vadStatus = 1;
                            } else {
                                this.vadStatus = -1;
                            }
                        }

                        if (this.client.logLevel >= 4 && this.client.isInCall() || this.client.logLevel > 6) {
                            this.log(4, "EVENT,Silence detection transition to " + (this.talking ? "Talk" : "Silent"));
                        }

                        this.minLevel = Integer.MAX_VALUE;
                        this.maxLevel = 0;
                        this.talkCount = 0;
                        this.silenceCount = 0;
                        this.lastUpdateTime = SystemClock.elapsedRealtime();
                        ++this.changeCount;
                        // Flips are counted in windows of 30 s; beyond 34 flips in one window,
                        // each further flip lowers the threshold by the hangover step.
                        if (SystemClock.elapsedRealtime() - this.lastModeChangeTime > 30000L) {
                            this.modeChangeCount = 0;
                            this.lastModeChangeTime = SystemClock.elapsedRealtime();
                        }

                        ++this.modeChangeCount;
                        if (this.modeChangeCount > 53 || this.modeChangeCount > 34) {
                            ++this.thresholdChanges;
                            this.threshold -= this.getHangoverLevel();
                            if (this.client.logLevel > 4) {
                                this.log(5, "EVENT,Too much mode change. decreasing treshold to " + Integer.toString(this.threshold));
                            }
                        }
                    }
                }

                // With an uninitialised threshold, a level above 1 seeds it at two thirds, so
                // level 30 gives 20; a level of 0 or 1 leaves it at 0 for the next frame to try.
                // Either way, the frame returns before window statistics are gathered.
                if (this.threshold == 0) {
                    if (this.currentLevel > 1) {
                        this.threshold = this.currentLevel * 2 / 3;
                        if (this.client.logLevel > 4) {
                            this.log(5, "EVENT,Silence detection threshold initialised to threshold " + Integer.toString(this.threshold));
                        }
                    }

                    if (this.talking) {
                        this.vadStatus = 1;
                    } else {
                        this.vadStatus = -1;
                    }

                    return this.talking;
                } else {
                    if (aboveThreshold) {
                        if (this.currentLevel < this.minLevel) {
                            this.minLevel = this.currentLevel;
                        }

                        ++this.talkCount;
                    } else {
                        if (this.currentLevel > this.maxLevel) {
                            this.maxLevel = this.currentLevel;
                        }

                        ++this.silenceCount;
                    }

                    // number of frames collected before the threshold is re-evaluated
                    int windowSize;
                    // Windows grow as the detector settles: 26 very early, then 40, 80, 160, and
                    // 240 once flips exceed 12, threshold changes exceed 1500 or 100 s have
                    // passed.
                    if (this.changeCount <= 12 && this.thresholdChanges <= 1500 && SystemClock.elapsedRealtime() - this.lastActivityTime <= 100000L) {
                        if (this.changeCount < 1 && this.thresholdChanges < 20 && SystemClock.elapsedRealtime() - this.lastActivityTime < 5000L) {
                            windowSize = this.frameThresholdBase / 3;
                        } else if (this.changeCount >= 2 || this.thresholdChanges >= 40 || SystemClock.elapsedRealtime() - this.lastActivityTime >= 10000L) {
                            if (this.changeCount < 6 && this.thresholdChanges < 500 && SystemClock.elapsedRealtime() - this.lastActivityTime < 35000L) {
                                windowSize = this.frameThresholdBase;
                            } else {
                                windowSize = this.frameThresholdBase * 2;
                            }
                        } else {
                            windowSize = this.frameThresholdBase / 2;
                        }
                    } else {
                        windowSize = this.frameThresholdBase * 3;
                    }

                    // The window closes at windowSize + 1 frames. If all but at most one frame
                    // were loud, the threshold rises toward minLevel by 1/2 down to 1/6 of the
                    // gap; threshold 20 and minLevel 50 early on give 35. If 80 or more frames
                    // were quiet, which only windows of 160 or more allow, it drops to just above
                    // the midpoint with maxLevel, so 40 and 10 give 26. Otherwise a talk majority
                    // adds the hangover step.
                    if (this.talkCount + this.silenceCount > windowSize) {
                        if (this.talkCount >= windowSize) {
                            if (this.thresholdChanges <= 4000 && SystemClock.elapsedRealtime() - this.lastActivityTime <= 120000L) {
                                if (this.changeCount < 2 && this.thresholdChanges < 200 && SystemClock.elapsedRealtime() - this.lastActivityTime < 10000L) {
                                    delta = (this.minLevel - this.threshold) / 2;
                                } else if (this.changeCount < 4 && this.thresholdChanges < 500 && SystemClock.elapsedRealtime() - this.lastActivityTime < 20000L) {
                                    delta = (this.minLevel - this.threshold) / 3;
                                } else if (this.changeCount < 8 && this.thresholdChanges < 1000 && SystemClock.elapsedRealtime() - this.lastActivityTime < 40000L) {
                                    delta = (this.minLevel - this.threshold) / 4;
                                } else if (this.changeCount < 18 && this.thresholdChanges < 2000 && SystemClock.elapsedRealtime() - this.lastActivityTime < 60000L) {
                                    delta = (this.minLevel - this.threshold) / 5;
                                } else {
                                    delta = (this.minLevel - this.threshold) / 6;
                                }
                            } else {
                                delta = (this.minLevel - this.threshold) / 6;
                            }

                            if (delta != 0) {
                                ++this.thresholdChanges;
                                this.threshold += delta;
                                if (this.client.logLevel > 6) {
                                    this.log(6, "EVENT,Silence detection threshold increased to " + Integer.toString(this.threshold) + " (min: " + Integer.toString(this.minLevel) + ", delta: " + Integer.toString(delta) + ", changes: " + Integer.toString(this.changeCount) + ")");
                                }
                            }
                        } else if (this.silenceCount >= this.frameThresholdBase) {
                            int current = this.threshold;
                            int lowered = (this.maxLevel + current) / 2 + 1;
                            if (current != lowered) {
                                ++this.thresholdChanges;
                                if (this.client.logLevel > 6) {
                                    this.log(6, "EVENT,Silence detection threshold decreased to " + Integer.toString(lowered) + " from " + Integer.toString(this.threshold) + " with sm " + Integer.toString(this.maxLevel));
                                }

                                this.threshold = lowered;
                            }
                        } else if (this.talkCount > this.silenceCount) {
                            ++this.thresholdChanges;
                            this.threshold += this.getHangoverLevel();
                            if (this.client.logLevel > 5) {
                                this.log(6, "EVENT,Silence detection threshold incremented to " + Integer.toString(this.threshold) + " with " + Integer.toString(this.getHangoverLevel()) + " signal= " + Integer.toString(this.talkCount) + " " + Integer.toString(this.maxLevel) + " silence= " + Integer.toString(this.silenceCount) + " " + Integer.toString(this.minLevel));
                            }
                        }

                        this.minLevel = Integer.MAX_VALUE;
                        this.maxLevel = 0;
                        this.talkCount = 0;
                        this.silenceCount = 0;
                    }

                    // Status changes are logged only here, so frames that returned earlier leave
                    // lastReportedStatus unchanged.
                    if (this.lastReportedStatus != this.vadStatus) {
                        this.lastReportedStatus = this.vadStatus;
                        if (this.client.logLevel > 5) {
                            this.log(6, "EVENT,vad status " + Integer.toString(this.vadStatus));
                        }
                    }

                    return this.talking;
                }
            }
        }
    }

    /**
     * Writes through the settings only when client is set and the level is at most 1 or within
     * client.logLevel. It appends the label, state, status description, current level, threshold,
     * and the window max and min levels.
     */
    public final void log(int level, String message) {

        if (this.client != null && (level <= 1 || level <= this.client.logLevel)) {
            message = message + " [vad " + this.label + " is in " + (this.talking ? "TALKING" : "SILENT") + " (" + (this.vadStatus == -1 ? "Unknown, probably silence" : (this.vadStatus == -2 ? "Silence" : (this.vadStatus == 1 ? "Unknown, probably talk" : (this.vadStatus == 2 ? "Talk" : "Unknown")))) + ") current level: " + Integer.toString(this.currentLevel) + ", treshold: " + Integer.toString(this.threshold) + " minmax: " + Integer.toString(this.maxLevel) + "-" + Integer.toString(this.minLevel) + "]";
            this.client.log(level, message, false);
        }
    }
}
