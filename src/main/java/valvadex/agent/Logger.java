package valvadex.agent;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import valvadex.util.DateUtil;
import valvadex.util.StringKeyLinkedMap;

/**
 * Prints the agent's log lines to standard output, each with its time.
 */
public class Logger {
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss");
	/**
	 * id -> time its failure was last printed. Entries are only ever added, never removed.
	 */
	private static final StringKeyLinkedMap<Long> lastPrinted = new StringKeyLinkedMap<Long>();

	public static void println(String message) {
		System.out.println(LocalDateTime.now().format(FORMAT) + " [ValvaDex] " + message);
	}

	public static void println(String id, String message) {
		println("[" + id + "] " + message);
	}

	/**
	 * String.valueOf prints the class and message; the stack trace follows on standard output too.
	 */
	public static void println(String id, Throwable t) {
		println(id, String.valueOf(t));
		t.printStackTrace(System.out);
	}

	/**
	 * Prints the failure at most once per the given seconds for the same id.
	 */
	public static void println(String id, int seconds, Throwable t) {
		long now = DateUtil.currentTime();
		Long last = lastPrinted.get(id);
		// seconds * 1000L is computed in long, so a large seconds can't overflow int. With seconds
		// 60, a second failure 30 000 ms later is skipped.
		if (last != null && now - last < seconds * 1000L) {
			return;
		}
		// The time is stored before printing, so the next window starts at this print.
		lastPrinted.put(id, now);
		println(id, t);
	}

	public static void red(String message) {
		// ANSI escapes: 31 turns the text red, and 0 resets it so the following output keeps its
		// colour.
		System.out.println("\u001b[31m" + LocalDateTime.now().format(FORMAT) + " [ValvaDex] " + message + "\u001b[0m");
	}
}
