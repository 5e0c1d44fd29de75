package shared.voip;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lib.core.AppCore;

/**
 * The per-line table of endpoints (calls) of a WebPhone, and the dispatcher of commands to them.
 */
public class EndpointManager {
	public WebPhone phone;
	/** The calls, one per line (lines count from 1). */
	public List<Endpoint> endpoints = new CopyOnWriteArrayList<Endpoint>();

	public EndpointManager(WebPhone phone) {
		this.phone = phone;
	}

	/** A new call on the line (the lowest free one for a line below 1); null when that line is busy. */
	public synchronized Endpoint create(int line, boolean incoming) {
		if (line > 0 && getEndpoint(line, true) != null) return null;
		if (line < 1) for (line = 1; getEndpoint(line, true) != null; ) line++;
		Endpoint ep = new Endpoint(phone, line, incoming);
		ep.sdpFields.addAll(phone.sdpFields);
		endpoints.add(ep);
		return ep;
	}

	/** The line's call; with mode 1 only one that is answered (for a line below 1, the first answered one). */
	public Endpoint findEndpoint(int line, int mode, Object owner) {
		for (Endpoint ep : endpoints) {
			if ((line < 1 || ep.line == line) && (mode != 1 || (ep.state >= Endpoint.SPEAKING && ep.state < Endpoint.FINISHED))) return ep;
		}
		return null;
	}

	public boolean hasIncomingCall() {
		return getIncomingEndpoint() != null;
	}

	/** Runs a command on a line: 10, 22 and 45 answer its incoming call. */
	public void dispatch(int cmd, Object source, int line, String param1, String param2) {
		if (cmd == 10 || cmd == 22 || cmd == 45) phone.accept(line, -1, 0, -2, -2);
	}

	/** Runs a command with a flag on a line: 7 mutes (flag) or unmutes it, param1 the mute mode; 13 stops the ring (line -2's mute). */
	public void dispatchEx(int cmd, Object source, int line, String param1, String param2, boolean flag) {
		if (cmd == 7) phone.mute(line, flag, AppCore.toInt(param1, -1));
		if (cmd == 13) phone.ring();
	}

	/** The call ringing here (not ignored), null when none. */
	public Endpoint getIncomingEndpoint() {
		for (Endpoint ep : endpoints) if (ep.state == Endpoint.INCOMING && !ep.ignored) return ep;
		return null;
	}

	/** The line's call; unless strict, a line below 1 (or one without a call) gives the current line's call, else the first call. */
	public Endpoint getEndpoint(int line, boolean strict) {
		for (Endpoint ep : endpoints) if (ep.line == line) return ep;
		if (strict || (line > 0 && line != phone.currentLine)) return null;
		for (Endpoint ep : endpoints) if (ep.line == phone.currentLine) return ep;
		return endpoints.isEmpty() ? null : endpoints.get(0);
	}

	public int getConnectedCallCount() {
		int count = 0;
		for (Endpoint ep : endpoints) if (ep.state >= Endpoint.SPEAKING && ep.state < Endpoint.FINISHED) count++;
		return count;
	}

	public boolean hasCallInProgress() {
		return !endpoints.isEmpty();
	}

	public boolean hasCallInSpeaking() {
		for (Endpoint ep : endpoints) if (ep.state == Endpoint.SPEAKING) return true;
		return false;
	}
}
