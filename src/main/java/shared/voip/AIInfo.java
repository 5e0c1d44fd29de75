package shared.voip;

/**
 * An endpoint's AI information as the engine's comma-separated text.
 */
public class AIInfo {
	public String value = "";

	public String getValue() {
		return value;
	}
}
