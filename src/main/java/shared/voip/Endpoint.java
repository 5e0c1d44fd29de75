package shared.voip;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.core.AppCore;

/**
 * One call leg: the line it uses, its SIP dialog, its call state and its media (RTP over UDP, G.711, the peer to AudioTrack).
 */
public class Endpoint {
	/** Call states: calling (INVITE sent), ringing (the peer rings), incoming (ringing here), speaking, on hold, finished. */
	public static final int CALLING = 1, RINGING = 2, INCOMING = 3, SPEAKING = 7, HOLD = 8, FINISHED = 15;
	public int line = -1;
	public int state = 0;
	public AIInfo aiInfo = null;
	public WebPhone phone = null;
	public boolean incoming = false;
	/** The dialog: Call-ID, tags, the peer's URI (To/From) and target (its Contact), the route set and our CSeq. */
	public String callId = "";
	public String localTag = "";
	public String remoteTag = "";
	public String remoteUri = "";
	public String remoteTarget = "";
	public List<String> routeSet = new ArrayList<String>();
	public int cseq = 1;
	/** The call's INVITE (sent or received, with where it came from), and the last SIP messages sent and received. */
	public SipMessage invite = null;
	public InetSocketAddress inviteFrom = null;
	public SipMessage sentInvite = null;
	public boolean acceptPending = false;
	public SipMessage lastSent = null;
	public SipMessage lastReceived = null;
	public int authTries = 0;
	public int redirects = 0;
	public String peerDisplay = "";
	public String peerUserAgent = "";
	public String remoteSdp = "";
	public String uui = "";
	/** The dialog that this call replaces at its target (an attended transfer's Replaces, RFC 3891), "" for none. */
	public String replaces = "";
	public long startTime = System.currentTimeMillis();
	public long connectTime = 0L;
	public String discReason = "";
	/** muted: the microphone; mutedIn: the peer's audio; onHold: held by us; remoteHold: held by the peer; conference: mixed with the other conference lines. */
	public boolean muted = false;
	public boolean mutedIn = false;
	public boolean onHold = false;
	public boolean remoteHold = false;
	public boolean conference = false;
	public boolean ignored = false;
	public Map<String, String> parameters = new HashMap<String, String>();
	public List<String> sdpFields = new ArrayList<String>();
	/** RTP: socket, the peer's address, payload types, counters, the optional header extension (RFC 8285). */
	public DatagramSocket rtpSocket = null;
	public InetSocketAddress rtpPeer = null;
	public int payload = 0;
	public int dtmfPayload = 101;
	public int rtpSeq = 0;
	public long rtpTimestamp = 0L;
	public int rtpSsrc = (int) (Math.random() * Integer.MAX_VALUE);
	public int packetsSent = 0;
	public int packetsReceived = 0;
	public int packetsLost = 0;
	public int lastSeq = -1;
	public long lastDtmfTimestamp = -1L;
	public int extensionId = 0;
	public byte[] extensionValue = null;
	/** The header extension value last received. */
	public byte[] lastExtension = null;
	public AudioTrack player = null;
	/** The last 20 ms heard from the peer (for the conference mix). */
	public short[] lastFrame = new short[160];

	public Endpoint(WebPhone phone, int line, boolean incoming) {
		this.phone = phone;
		this.line = line;
		this.incoming = incoming;
	}

	public String getStatusText() {
		switch (state) {
			case CALLING: return "Calling...";
			case RINGING: return "Ringing...";
			case INCOMING: return ignored ? "Ignored" : "Incoming...";
			case SPEAKING: return "Speaking";
			case HOLD: return "Hold";
			case FINISHED: return "Call Finished";
			default: return "Idle";
		}
	}

	/** Seconds since the call was answered (0 when it was not). */
	public long getDuration() {
		return connectTime > 0 ? (System.currentTimeMillis() - connectTime) / 1000 : 0;
	}

	/** The peer's video port (the m=video line of its SDP), 0 when it offers no video. */
	public int getVideoPort() {
		return AppCore.toInt(videoField(1), 0);
	}

	/** A word of the peer's m=video line (1 port, 2 transport, 3 first payload type), "" when it has none. */
	public String videoField(int index) {
		for (String field : remoteSdp.split("\r?\n")) {
			String[] parts = field.trim().split(" ");
			if (field.startsWith("m=video ") && parts.length > index) return parts[index];
		}
		return "";
	}

	/** Sends one RTP packet: payload type (55555 = the video payload, which audio-only calls drop), timestamp and data. */
	public void sendRtp(int payloadType, int len, long timestamp, byte[] data) {
		if (payloadType == 55555 || rtpSocket == null || rtpPeer == null) return;
		try {
			int ext = extensionValue == null ? 0 : (extensionValue.length + 4) / 4 + 1;
			byte[] packet = new byte[12 + ext * 4 + len];
			synchronized (this) {
				packet[0] = (byte) (ext > 0 ? 0x90 : 0x80);
				packet[1] = (byte) (payloadType & 0x7f);
				putInt(packet, 2, rtpSeq++, 2);
				putInt(packet, 4, timestamp, 4);
				putInt(packet, 8, rtpSsrc, 4);
			}
			if (ext > 0) {
				putInt(packet, 12, 0xBEDE, 2);
				putInt(packet, 14, ext - 1, 2);
				packet[16] = (byte) ((extensionId << 4) | (extensionValue.length - 1));
				System.arraycopy(extensionValue, 0, packet, 17, extensionValue.length);
			}
			System.arraycopy(data, 0, packet, 12 + ext * 4, len);
			rtpSocket.send(new DatagramPacket(packet, packet.length, rtpPeer));
			packetsSent++;
		} catch (Throwable e) {
			phone.common.logException(4, "Endpoint sendRtp", e);
		}
	}

	private static void putInt(byte[] packet, int at, long value, int bytes) {
		for (int i = 0; i < bytes; i++) packet[at + i] = (byte) (value >> (8 * (bytes - 1 - i)));
	}

	/** Sends 20 ms of 8 kHz audio in the call's codec. */
	public void sendAudio(short[] frame) {
		byte[] data = new byte[frame.length];
		for (int i = 0; i < frame.length; i++) data[i] = payload == 8 ? linearToAlaw(frame[i]) : linearToUlaw(frame[i]);
		sendRtp(payload, data.length, rtpTimestamp, data);
		rtpTimestamp += frame.length;
	}

	/** Sends one digit as RFC 4733 telephone-events: three updates and three end packets, 20 ms apart. */
	public void sendDtmfEvent(char digit) throws InterruptedException {
		int event = "0123456789*#ABCD".indexOf(Character.toUpperCase(digit));
		if (event < 0) return;
		long timestamp = rtpTimestamp;
		for (int i = 1; i <= 6; i++) {
			int duration = Math.min(i, 4) * 160;
			sendRtp(dtmfPayload | (i == 1 ? 0x80 : 0), 4, timestamp, new byte[]{(byte) event, (byte) (i > 3 ? 0x8a : 0x0a), (byte) (duration >> 8), (byte) duration});
			Thread.sleep(20);
		}
	}

	/** The peer's first video payload type, 0 when it offers no video. */
	public int getVideoPayload() {
		return AppCore.toInt(videoField(3), 0);
	}

	/** The peer: its user (number), or with full its SIP URI. */
	public String getPeer(boolean full) {
		if (full) return remoteUri;
		String uri = remoteUri.replaceFirst("^sips?:", "");
		int at = uri.indexOf('@');
		return at < 0 ? uri : uri.substring(0, at);
	}

	/** True when the peer's User-Agent or SDP says it is this engine. */
	public boolean isPeerMizu() {
		return peerUserAgent.startsWith(WebPhone.USER_AGENT) || remoteSdp.contains("s=" + WebPhone.USER_AGENT);
	}

	/** Opens the RTP socket (any even port pair's first port is not needed: RTCP is not used). */
	public void openRtp() throws java.io.IOException {
		if (rtpSocket == null) rtpSocket = new DatagramSocket();
	}

	/** Our SDP: PCMU, PCMA (the one in use first once answered) and telephone-event, with the hold direction. */
	public String getSdp() {
		String address = phone.localAddress;
		String codecs = remoteSdp.length() > 0 ? payload + " " + dtmfPayload : "0 8 " + dtmfPayload;
		StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(rtpSsrc & 0xffff).append(' ').append(phone.sdpVersion++).append(" IN IP4 ").append(address)
				.append("\r\ns=").append(WebPhone.USER_AGENT).append("\r\nc=IN IP4 ").append(address).append("\r\nt=0 0\r\nm=audio ")
				.append(rtpSocket.getLocalPort()).append(" RTP/AVP ").append(codecs).append("\r\n");
		if (codecs.startsWith("0 ")) sdp.append("a=rtpmap:0 PCMU/8000\r\n");
		if (codecs.contains("8 ")) sdp.append("a=rtpmap:8 PCMA/8000\r\n");
		sdp.append("a=rtpmap:").append(dtmfPayload).append(" telephone-event/8000\r\na=fmtp:").append(dtmfPayload).append(" 0-15\r\n");
		for (String field : sdpFields) sdp.append(field).append("\r\n");
		return sdp.append(onHold ? "a=sendonly" : remoteHold ? "a=recvonly" : "a=sendrecv").append("\r\n").toString();
	}

	/** Takes the peer's SDP: its RTP address, the first G.711 codec it offers, its telephone-event payload and whether it holds us. */
	public boolean setRemoteSdp(String sdp) {
		if (sdp == null || !sdp.contains("m=audio")) return false;
		remoteSdp = sdp;
		String host = phone.localAddress;
		int port = 0;
		boolean codecFound = false;
		remoteHold = false;
		for (String field : sdp.split("\r?\n")) {
			if (field.startsWith("c=IN IP4 ")) host = field.substring(9).trim();
			if (field.startsWith("a=sendonly") || field.startsWith("a=inactive")) remoteHold = true;
			if (field.startsWith("a=rtpmap:") && field.toLowerCase().contains("telephone-event")) dtmfPayload = AppCore.toInt(field.substring(9, field.indexOf(' ')), 101);
			if (field.startsWith("m=audio ")) {
				String[] parts = field.split(" ");
				port = AppCore.toInt(parts[1], 0);
				for (int i = 3; i < parts.length && !codecFound; i++) {
					if (parts[i].equals("0") || parts[i].equals("8")) {
						payload = AppCore.toInt(parts[i], 0);
						codecFound = true;
					}
				}
			}
		}
		if (host.equals("0.0.0.0")) remoteHold = true;
		if (port > 0) rtpPeer = new InetSocketAddress(host, port);
		return codecFound;
	}

	/** Starts playing the peer's audio and receiving RTP (once per call). */
	public void startMedia() {
		if (player != null || rtpSocket == null) return;
		int size = Math.max(AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
		player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
		player.play();
		Thread receiver = new Thread(() -> receiveRtp(rtpSocket), "RtpReceiver" + line);
		receiver.setDaemon(true);
		receiver.start();
	}

	public void stopMedia() {
		if (rtpSocket != null) rtpSocket.close();
		if (player != null) {
			player.stop();
			player.release();
		}
	}

	/** Receives RTP: audio is decoded to AudioTrack (unless muted or held), telephone-events become DTMF notifications. */
	private void receiveRtp(DatagramSocket socket) {
		byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				int len = packet.getLength();
				if (len < 12 || (buf[0] & 0xc0) != 0x80) continue;
				int offset = 12 + 4 * (buf[0] & 0x0f);
				if ((buf[0] & 0x10) != 0) {
					onExtension(buf, offset);
					offset += 4 + 4 * (((buf[offset + 2] & 0xff) << 8) | (buf[offset + 3] & 0xff));
				}
				int type = buf[1] & 0x7f;
				int seq = ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
				if (lastSeq >= 0 && ((seq - lastSeq) & 0xffff) > 1 && ((seq - lastSeq) & 0xffff) < 1000) packetsLost += ((seq - lastSeq) & 0xffff) - 1;
				lastSeq = seq;
				packetsReceived++;
				if (type == dtmfPayload) {
					long timestamp = ((buf[4] & 0xffL) << 24) | ((buf[5] & 0xff) << 16) | ((buf[6] & 0xff) << 8) | (buf[7] & 0xff);
					if (timestamp != lastDtmfTimestamp && (buf[offset] & 0xff) < 16) {
						lastDtmfTimestamp = timestamp;
						phone.addNotification("DTMF," + line + "," + "0123456789*#ABCD".charAt(buf[offset] & 0xff));
					}
				} else if (type == 0 || type == 8) {
					short[] frame = new short[len - offset];
					byte[] pcm = new byte[frame.length * 2];
					for (int i = 0; i < frame.length; i++) {
						frame[i] = (short) (type == 8 ? alawToLinear(buf[offset + i]) : ulawToLinear(buf[offset + i]));
						pcm[2 * i] = (byte) frame[i];
						pcm[2 * i + 1] = (byte) (frame[i] >> 8);
					}
					lastFrame = frame;
					phone.callAudioIn(line, pcm, pcm.length);
					if (!mutedIn && !onHold) player.write(pcm, 0, pcm.length);
				}
			} catch (Throwable e) {
				if (!socket.isClosed()) phone.common.logException(4, "Endpoint receiveRtp", e);
			}
		}
	}

	/** The first element of a received one-byte header extension (RFC 8285); a new value is notified as RTPE,line,id,hex. */
	private void onExtension(byte[] buf, int at) {
		if ((buf[at] & 0xff) != 0xBE || (buf[at + 1] & 0xff) != 0xDE || buf[at + 4] == 0) return;
		byte[] value = Arrays.copyOfRange(buf, at + 5, at + 6 + (buf[at + 4] & 0x0f));
		if (Arrays.equals(value, lastExtension)) return;
		lastExtension = value;
		StringBuilder hex = new StringBuilder();
		for (byte b : value) hex.append(String.format("%02x", b & 0xff));
		phone.addNotification("RTPE," + line + "," + ((buf[at + 4] & 0xff) >> 4) + "," + hex);
	}

	/** G.711 mu-law of a 16-bit sample. */
	public static byte linearToUlaw(int pcm) {
		int sign = pcm < 0 ? 0x80 : 0;
		if (pcm < 0) pcm = -pcm;
		pcm = Math.min(pcm, 32635) + 0x84;
		int exponent = 7;
		for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1) exponent--;
		return (byte) ~(sign | (exponent << 4) | ((pcm >> (exponent + 3)) & 0x0f));
	}

	public static int ulawToLinear(byte ulaw) {
		int code = ~ulaw & 0xff;
		int magnitude = (((code & 0x0f) << 3) + 0x84) << ((code & 0x70) >> 4);
		return (code & 0x80) != 0 ? 0x84 - magnitude : magnitude - 0x84;
	}

	/** G.711 A-law of a 16-bit sample. */
	public static byte linearToAlaw(int pcm) {
		int mask = 0xd5;
		if (pcm < 0) {
			mask = 0x55;
			pcm = -pcm - 1;
		}
		int segment = 0;
		while (segment < 8 && pcm > (0x100 << segment) - 1) segment++;
		if (segment >= 8) return (byte) (0x7f ^ mask);
		int value = (segment << 4) | ((segment < 2 ? pcm >> 4 : pcm >> (segment + 3)) & 0x0f);
		return (byte) (value ^ mask);
	}

	public static int alawToLinear(byte alaw) {
		int code = (alaw ^ 0x55) & 0xff;
		int segment = (code & 0x70) >> 4;
		int magnitude = ((code & 0x0f) << 4) + (segment == 0 ? 8 : 0x108);
		if (segment > 1) magnitude <<= segment - 1;
		return (code & 0x80) != 0 ? magnitude : -magnitude;
	}
}
