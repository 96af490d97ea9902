/*
 * Each row's expiry time is fixed when it is put. get drops an expired row and reports it as
 * absent. put evicts from the front of insertion order until the count fits maxRow. All methods
 * share one lock.
 */
package valvadex.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A synchronized map whose rows expire their keep time after they were put. Past the maximum row
 * count the oldest rows go first.
 */
public class CacheTable<K, V> {
	private final LinkedHashMap<K, Row<V>> table = new LinkedHashMap<K, Row<V>>();
	private int maxRow = Integer.MAX_VALUE;
	/**
	 * Half of Long.MAX_VALUE lets put add the current time without overflow, so rows never expire
	 * by default.
	 */
	private long defaultKeepTime = Long.MAX_VALUE / 2;

	public synchronized void setMaxRow(int maxRow) {
		this.maxRow = maxRow;
	}

	public synchronized void setDefaultKeepTime(long keepTime) {
		this.defaultKeepTime = keepTime;
	}

	public synchronized void put(K key, V value) {
		// Removing the key first moves a re-put key to the end, so it counts as newest.
		table.remove(key);
		table.put(key, new Row<V>(value, DateUtil.currentTime() + defaultKeepTime));
		Iterator<K> oldest = table.keySet().iterator();
		// Example: with maxRow 2 holding a and b, putting c evicts a.
		while (table.size() > maxRow) {
			oldest.next();
			oldest.remove();
		}
	}

	public synchronized V get(K key) {
		Row<V> row = table.get(key);
		if (row == null) {
			return null;
		}
		if (row.expire < DateUtil.currentTime()) {
			table.remove(key);
			return null;
		}
		return row.value;
	}

	public synchronized boolean containsKey(K key) {
		return get(key) != null;
	}

	private static class Row<V> {
		final V value;
		final long expire;

		Row(V value, long expire) {
			this.value = value;
			this.expire = expire;
		}
	}
}
