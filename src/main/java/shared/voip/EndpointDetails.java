package shared.voip;

/**
 * The details of one line's endpoint, parsed from the engine's comma-separated details string.
 */
public class EndpointDetails {

	public void parse(String raw, String[] fields) {
		throw new UnsupportedOperationException("not written yet");
	}
}
