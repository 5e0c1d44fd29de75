package shared.voip;

/**
 * The AI information of one line, parsed from the endpoint's comma-separated AI string.
 */
public class AIDetails {
	/** The AI text as the line holds it, and its first 28 comma-separated fields (trimmed; "" where it has fewer). */
	public String raw = "";
	public String[] fields = new String[0];

	public void parse(String raw, String[] fields) {
		this.raw = raw;
		this.fields = fields;
	}
}
