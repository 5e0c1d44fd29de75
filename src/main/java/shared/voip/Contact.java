package shared.voip;

/**
 * A contact of the engine's contact store.
 */
public class Contact {
	public String status = "";

	public void save() {
		throw new UnsupportedOperationException("not written yet");
	}
}
