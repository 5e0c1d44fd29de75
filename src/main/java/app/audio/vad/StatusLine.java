/*
 * Holds one tab-separated status record of up to fourteen fields and converts it in both
 * directions. parseLine fills the public fields from a line, and toLine writes them back in the
 * same order with a tab after each field, so toLine's output parses back to the same values when
 * no field contains a tab. touch stamps the shared SipSettings with the current elapsed-realtime
 * clock, doing nothing when no settings object was given.
 */
package app.audio.vad;

import android.os.SystemClock;

import com.lanmelio.mizudroid.sipstack.SipSettings;
import lib.core.AppCore;

public final class StatusLine {
    public String state = "Unknown";
    public String name = "";
    public String host = "";
    public String port = "";
    public String codec = "";
    public String rate = "";
    public String duration = "";
    public String startTime = "";
    public String endTime = "";
    public String reason = "";
    public String agent = "";
    public String region = "";
    public String note = "";
    public int count = 0;
    public SipSettings common;

    /**
     * A field is stored only when its closing tab is seen, so text after the last tab is dropped,
     * fields past the fourteenth are ignored, and fields absent from the line keep their previous
     * values. The line counts as valid once the third field (host) has been closed. For example,
     * three fields each followed by a tab is valid, but the same text without the final tab is
     * not.
     */
    public final boolean parseLine(String line) {
        if (line.length() < 3)
            return false;
        boolean valid = false;
        int index = 0;
        StringBuilder field = new StringBuilder();

        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == '\t') {
                index++;
                if (index > 14)
                    break;

                switch (index) {
                    case 1: state = field.toString(); break;
                    case 2: name = field.toString(); break;
                    case 3: host = field.toString(); valid = true; break;
                    case 4: port = field.toString(); break;
                    case 5: codec = field.toString(); break;
                    case 6: rate = field.toString(); break;
                    case 7: duration = field.toString(); break;
                    case 8: startTime = field.toString(); break;
                    case 9: endTime = field.toString(); break;
                    case 10: reason = field.toString(); break;
                    case 11: agent = field.toString(); break;
                    case 12: region = field.toString(); break;
                    case 13: note = field.toString(); break;
                    case 14: count = AppCore.toInt(field.toString(), 0); break;
                }
                field.setLength(0);
            } else {
                field.append(line.charAt(i));
            }
        }
        return valid;
    }

    public final void touch() {
        if (common != null) {
            common.lastStatusTime = SystemClock.elapsedRealtime();
        }
    }

    public final String toLine() {
        return state + "\t" + name + "\t" + host + "\t" + port + "\t" + codec + "\t" +
               rate + "\t" + duration + "\t" + startTime + "\t" + endTime + "\t" +
               reason + "\t" + agent + "\t" + region + "\t" + note + "\t" +
               Integer.toString(count) + "\t";
    }

    public StatusLine(SipSettings common) {
        this.common = common;
    }
}
