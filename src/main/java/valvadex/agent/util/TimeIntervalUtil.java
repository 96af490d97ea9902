package valvadex.agent.util;

import java.util.HashMap;
import java.util.Map;

import valvadex.lang.H1;
import valvadex.util.DateUtil;

/**
 * Runs a job at most once per interval, per key.
 */
public class TimeIntervalUtil {
	private static TimeIntervalUtil instance;

	private final Map<String, Long> lastRun = new HashMap<String, Long>();

	public static final synchronized TimeIntervalUtil getInstance() {
		if (instance == null) {
			instance = new TimeIntervalUtil();
		}
		return instance;
	}

	/**
	 * Runs the handler with the current time at the first call for the key, and then once
	 * intervalMs has passed since its last run.
	 */
	public synchronized void run(String key, long intervalMs, H1<Long> handler) throws Exception {
		long now = DateUtil.currentTime();
		Long last = lastRun.get(key);
		if (last != null && now - last < intervalMs) {
			return;
		}
		// Marked as run before the handler, so one that throws is not retried until intervalMs has
		// passed.
		lastRun.put(key, now);
		// Runs under the lock, so a slow handler holds back calls for every key.
		handler.process(now);
	}
}
