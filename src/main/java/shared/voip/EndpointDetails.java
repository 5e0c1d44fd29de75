/*
 * Holds one line's endpoint details as typed fields. parse keeps the raw string and converts the
 * already-split fields by index: numbers go through AppCore.toInt, and flags are true only for the
 * exact text "1".
 */
package shared.voip;

/**
 * The details of one line's endpoint, parsed from the engine's comma-separated details string.
 */
public class EndpointDetails {
	/** The fields in the order of WebPhone.getEndpointDetails. */
	public String raw = "";
	public int line = -1;
	public int state = 0;
	public String status = "";
	public String peer = "";
	public String peerDisplayName = "";
	public boolean incoming = false;
	public String callId = "";
	public String codec = "";
	public int localRtpPort = 0;
	public String remoteRtpAddress = "";
	public boolean muted = false;
	public boolean onHold = false;
	public boolean conference = false;
	public long duration = 0L;
	public String peerUserAgent = "";

	/**
	 * Needs at least 15 fields. With fewer, an ArrayIndexOutOfBoundsException is thrown partway
	 * through, and the fields before that index are already overwritten.
	 */
	public void parse(String raw, String[] fields) {
		this.raw = raw;
		line = lib.core.AppCore.toInt(fields[0], -1);
		state = lib.core.AppCore.toInt(fields[1], 0);
		status = fields[2];
		peer = fields[3];
		peerDisplayName = fields[4];
		incoming = fields[5].equals("1");
		callId = fields[6];
		codec = fields[7];
		localRtpPort = lib.core.AppCore.toInt(fields[8], 0);
		remoteRtpAddress = fields[9];
		muted = fields[10].equals("1");
		onHold = fields[11].equals("1");
		conference = fields[12].equals("1");
		// The value is read as an int and only then widened to long.
		duration = lib.core.AppCore.toInt(fields[13], 0);
		peerUserAgent = fields[14];
	}
}
