/*
 * Static helpers shared by the panels and the communication code: a stack trace as text for the
 * logs, bytes as hex text, and big-endian integers read from and written into reply and request
 * arrays.
 */
import java.io.PrintWriter;
import java.io.StringWriter;

public class Util {

	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static String toHexString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0)
				sb.append(' ');
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * Reads length bytes from offset, high byte first, each taken unsigned; four bytes give the
	 * signed 32-bit value, so FF FF FF D3 is -45.
	 */
	public static int decode(byte[] data, int offset, int length) {
		int value = 0;
		for (int i = 0; i < length; i++)
			value = (value << 8) | (data[offset + i] & 0xFF);
		return value;
	}

	/**
	 * Writes the low length bytes of value from offset, high byte first: the inverse of decode.
	 */
	public static void encode(int value, byte[] data, int offset, int length) {
		for (int i = length - 1; i >= 0; i--) {
			data[offset + i] = (byte) value;
			value >>= 8;
		}
	}
}
