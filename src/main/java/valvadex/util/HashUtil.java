package valvadex.util;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public class HashUtil {
	/**
	 * The CRC-32 of the UTF-8 text, so the same text gives the same int on every run and machine.
	 */
	public static int hash(String text) {
		CRC32 crc = new CRC32();
		crc.update(text.getBytes(StandardCharsets.UTF_8));
		// Keeps the low 32 bits, so results may be negative.
		return (int) crc.getValue();
	}
}
