package shared.voip;

/**
 * The per-line table of endpoints (calls) of a WebPhone, and the dispatcher of commands to them.
 */
public class EndpointManager {

	public Endpoint findEndpoint(int line, int mode, Object owner) {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean hasIncomingCall() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void dispatch(int cmd, Object source, int line, String param1, String param2) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void dispatchEx(int cmd, Object source, int line, String param1, String param2, boolean flag) {
		throw new UnsupportedOperationException("not written yet");
	}

	public Endpoint getIncomingEndpoint() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Endpoint getEndpoint(int line, boolean strict) {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getConnectedCallCount() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean hasCallInProgress() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean hasCallInSpeaking() {
		throw new UnsupportedOperationException("not written yet");
	}
}
