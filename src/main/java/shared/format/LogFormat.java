package shared.format;

/**
 * Formats comma-separated value lists for the video page's commands.
 */
public class LogFormat {

	public static String joinInts(int a, int b, String separator, StringBuilder builder) {
		return builder.append(a).append(separator).append(b).toString();
	}

	public static void appendValues(int a, StringBuilder builder, String separator, int b, String endSeparator) {
		builder.append(a).append(separator).append(b).append(endSeparator);
	}
}
