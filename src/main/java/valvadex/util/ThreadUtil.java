/*
 * Sleeps ms milliseconds; an interrupt ends it early and sets the thread's interrupt flag again
 * for the caller.
 */
package valvadex.util;

public class ThreadUtil {
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
