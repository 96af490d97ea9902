/*
 * Both methods return System.currentTimeMillis, so they are interchangeable.
 */
package valvadex.util;

public class DateUtil {
	/**
	 * Epoch milliseconds.
	 */
	public static long currentTime() {
		return System.currentTimeMillis();
	}

	public static long now() {
		return System.currentTimeMillis();
	}
}
