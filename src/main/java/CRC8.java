/*
 * CRC-8 with polynomial 0x07 and initial value 0, as Firmware compares it with byte 7 of a
 * new-format firmware header.
 */
public class CRC8 {

	public int calc(byte[] data, int len) {
		int crc = 0;
		for (int i = 0; i < len; i++) {
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
		}
		return crc;
	}
}
