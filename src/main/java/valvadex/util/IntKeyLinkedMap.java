/*
 * Wraps a LinkedHashMap of boxed ints behind one lock. put returns the replaced value, and a
 * re-put key keeps its first position. keyArray copies the keys in that order.
 */
package valvadex.util;

import java.util.LinkedHashMap;

/**
 * A synchronized map by int key that keeps insertion order.
 */
public class IntKeyLinkedMap<V> {
	private final LinkedHashMap<Integer, V> table = new LinkedHashMap<Integer, V>();

	public synchronized V put(int key, V value) {
		return table.put(key, value);
	}

	public synchronized V get(int key) {
		return table.get(key);
	}

	public synchronized V remove(int key) {
		return table.remove(key);
	}

	public synchronized int[] keyArray() {
		return table.keySet().stream().mapToInt(Integer::intValue).toArray();
	}
}
