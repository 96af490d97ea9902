/*
 * A list of texts whose add, size and copy to an array each hold the object's lock.
 */
package valvadex.util;

import java.util.ArrayList;

public class StringList {
	private final ArrayList<String> list = new ArrayList<String>();

	public synchronized void add(String value) {
		list.add(value);
	}

	public synchronized int size() {
		return list.size();
	}

	public synchronized String[] toArray() {
		return list.toArray(new String[0]);
	}
}
