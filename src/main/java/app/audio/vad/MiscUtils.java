/*
 * Static helpers: one logs an exception message built from a number and text, and one applies a
 * linear offset-scale-base transform to a float.
 */
package app.audio.vad;

import com.lanmelio.mizudroid.sipstack.SipSettings;

public final class MiscUtils
{
    public static void logWithThrowable(final int exceptionNum, final StringBuilder sb, final String text, final SipSettings common, final int level, final Throwable t) {
        // The builder is appended to, not cleared, so any earlier content prefixes the logged
        // message.
        sb.append(Integer.toString(exceptionNum));
        sb.append(text);
        common.logException(level, sb.toString(), t);
    }

    public static float mapRange(final float value, final float offset, final float scale, final float base) {
        // Offsets value by offset, scales by scale, then adds base; e.g. (5 - 1) * 2 + 3 = 11.
        return (value - offset) * scale + base;
    }
}
