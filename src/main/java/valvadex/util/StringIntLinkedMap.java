package valvadex.util;

import java.util.LinkedHashMap;

/**
 * Counts by text key, in the order the keys were first added.
 */
public class StringIntLinkedMap {
	private final LinkedHashMap<String, Integer> table = new LinkedHashMap<String, Integer>();

	/**
	 * Adds n to the key's count, which starts at 0.
	 */
	public synchronized void add(String key, int n) {
		// A negative n counts down; a key whose count reaches 0 stays, and get reports it as 0
		// like an absent one.
		table.merge(key, n, Integer::sum);
	}

	public synchronized int get(String key) {
		Integer n = table.get(key);
		return n == null ? 0 : n;
	}

	public synchronized String[] keyArray() {
		return table.keySet().toArray(new String[0]);
	}
}
