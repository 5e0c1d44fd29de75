package shared.text;

import com.lanmelio.mizudroid.sipstack.SipSettings;

/**
 * String building helpers of the SDK facade.
 */
public class StringHelper {

	public static String concat(String a, String b) {
		return a + b;
	}

	public static StringBuilder builder(String a, String b) {
		return new StringBuilder().append(a).append(b);
	}

	public static String concat4(String a, String b, String c, String d) {
		return a + b + c + d;
	}

	public static String appendInt(int value, StringBuilder builder) {
		return builder.append(value).toString();
	}

	/** Logs a failure as "<text><position>" through the settings' exception log. */
	public static void logFailure(int position, StringBuilder text, SipSettings common, int level, Throwable e) {
		if (common != null) common.logException(level, text.append(position).toString(), e);
	}
}
