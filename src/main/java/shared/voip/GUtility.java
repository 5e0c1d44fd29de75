package shared.voip;

/**
 * Helpers of the SDK; builds the WebRTC video page's address.
 */
public class GUtility {

	public String buildWebphoneUrl(String destination, boolean video) {
		throw new UnsupportedOperationException("not written yet");
	}
}
