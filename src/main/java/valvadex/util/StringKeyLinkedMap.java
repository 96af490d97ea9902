package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map by text key that keeps insertion order. Every method is synchronized, and entries, keys and
 * keyArray work on a copy, so one thread may read while another writes, and entries may be removed
 * while they are enumerated.
 */
public class StringKeyLinkedMap<V> {
	private final LinkedHashMap<String, V> table = new LinkedHashMap<String, V>();

	public synchronized V put(String key, V value) {
		// Returns the previous value; re-putting a key keeps its first place.
		return table.put(key, value);
	}

	public synchronized V get(String key) {
		return table.get(key);
	}

	public synchronized V remove(String key) {
		return table.remove(key);
	}

	public synchronized boolean containsKey(String key) {
		return table.containsKey(key);
	}

	public synchronized int size() {
		return table.size();
	}

	public synchronized void clear() {
		table.clear();
	}

	/**
	 * The value under key, or, when there is none, the one create makes, which is then stored.
	 */
	public synchronized V intern(String key) {
		// A stored null counts as absent, so create runs again for that key.
		V value = table.get(key);
		if (value == null) {
			// Called while holding the lock. The default returns null, so nothing is stored and
			// null is returned unless a subclass overrides create.
			value = create(key);
			if (value != null) {
				table.put(key, value);
			}
		}
		return value;
	}

	protected V create(String key) {
		return null;
	}

	public synchronized Enumeration<StringKeyLinkedEntry<V>> entries() {
		List<StringKeyLinkedEntry<V>> list = new ArrayList<StringKeyLinkedEntry<V>>(table.size());
		for (Map.Entry<String, V> e : table.entrySet()) {
			list.add(new StringKeyLinkedEntry<V>(e.getKey(), e.getValue()));
		}
		return Collections.enumeration(list);
	}

	public StringEnumer keys() {
		// Copies the keys now; keys put or removed afterwards do not show in this enumeration.
		final String[] keys = keyArray();
		return new StringEnumer() {
			private int i;

			public boolean hasMoreElements() {
				return i < keys.length;
			}

			public String nextString() {
				return keys[i++];
			}
		};
	}

	public synchronized String[] keyArray() {
		return table.keySet().toArray(new String[0]);
	}

	public synchronized String toString() {
		return table.toString();
	}

	public static class StringKeyLinkedEntry<V> {
		private final String key;
		private final V value;

		StringKeyLinkedEntry(String key, V value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}
	}
}
