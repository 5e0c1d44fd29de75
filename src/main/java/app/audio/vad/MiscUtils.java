package app.audio.vad;

import com.lanmelio.mizudroid.sipstack.SipSettings;

public final class MiscUtils
{
    public static void logWithThrowable(final int exceptionNum, final StringBuilder sb, final String s, final SipSettings sipEngine, final int n, final Throwable t) {
        sb.append(Integer.toString(exceptionNum));
        sb.append(s);
        sipEngine.logException(n, sb.toString(), t);
    }

    public static float mapRange(final float n, final float n2, final float n3, final float n4) {
        // Offsets n by n2, scales by n3, then adds n4; e.g. (5 - 1) * 2 + 3 = 11.
        return (n - n2) * n3 + n4;
    }
}
