package pcm;

/**
 * Reads and writes 16-bit little-endian PCM samples in a byte buffer.
 */
public class AudioSamples {

	public static int readSample(byte[] buf, int byteOffset) {
		return (short) ((buf[byteOffset] & 0xff) | (buf[byteOffset + 1] << 8));
	}

	public static void writeSample(int sample, byte[] buf, int byteOffset) {
		buf[byteOffset] = (byte) sample;
		buf[byteOffset + 1] = (byte) (sample >> 8);
	}
}
