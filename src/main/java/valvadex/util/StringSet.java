package valvadex.util;

import java.util.LinkedHashSet;

/**
 * A synchronized set of texts that keeps insertion order.
 */
public class StringSet {
	private final LinkedHashSet<String> set = new LinkedHashSet<String>();

	public synchronized void put(String value) {
		// Adding a value already present changes nothing, not even its position.
		set.add(value);
	}

	public synchronized String[] toArray() {
		return set.toArray(new String[0]);
	}

	public synchronized String toString() {
		return set.toString();
	}
}
