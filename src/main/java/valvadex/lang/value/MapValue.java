package valvadex.lang.value;

import java.io.IOException;
import java.util.Enumeration;

import valvadex.io.DataOutputX;
import valvadex.util.StringKeyLinkedMap;

/**
 * Values by text key, in the order they were first put; on the wire its count, then each key and
 * value.
 */
public class MapValue extends Value {
	private final StringKeyLinkedMap<Value> table = new StringKeyLinkedMap<Value>();

	public MapValue put(String key, Value value) {
		// Putting a key again replaces the value but keeps the key's first place.
		table.put(key, value);
		return this;
	}

	public MapValue put(String key, String value) {
		return put(key, new TextValue(value));
	}

	/**
	 * An int argument widens to long here and becomes type 2, unlike ListValue.add(int), which
	 * keeps type 1.
	 */
	public MapValue put(String key, long value) {
		return put(key, new DecimalValue(value));
	}

	public Value get(String key) {
		return table.get(key);
	}

	/**
	 * The text under key, or null when there is none or it is not a text.
	 */
	public String getText(String key) {
		Value v = table.get(key);
		return v instanceof TextValue ? ((TextValue) v).value : null;
	}

	public String[] keyArray() {
		return table.keyArray();
	}

	public void putAll(MapValue other) {
		// Keys of other replace ones already here, keeping their place; new ones go to the end.
		for (String key : other.keyArray()) {
			table.put(key, other.get(key));
		}
	}

	public int size() {
		return table.size();
	}

	public Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<Value>> entries() {
		return table.entries();
	}

	public byte getValueType() {
		return 6;
	}

	public void write(DataOutputX out) throws IOException {
		String[] keys = table.keyArray();
		out.writeInt(keys.length);
		for (String key : keys) {
			out.writeText(key);
			out.writeValue(table.get(key));
		}
	}

	public String toString() {
		return table.toString();
	}
}
