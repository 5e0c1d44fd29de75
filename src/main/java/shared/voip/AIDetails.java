package shared.voip;

/**
 * The AI information of one line, parsed from the endpoint's comma-separated AI string.
 */
public class AIDetails {

	public void parse(String raw, String[] fields) {
		throw new UnsupportedOperationException("not written yet");
	}
}
