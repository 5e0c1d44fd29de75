package shared.voip;

/**
 * One call leg: the line it uses, its call state and its media.
 */
public class Endpoint {
	public int line = -1;
	public int state = 0;
	public AIInfo aiInfo = null;

	public int getVideoPort() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void sendRtp(int payloadType, int len, long timestamp, byte[] data) {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getVideoPayload() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getPeer(boolean full) {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isPeerMizu() {
		throw new UnsupportedOperationException("not written yet");
	}
}
