package valvadex.lang.value;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataOutputX;

/**
 * An ordered list of values; on the wire its count, then each value.
 */
public class ListValue extends Value {
	private final List<Value> list = new ArrayList<Value>();

	public ListValue add(Value value) {
		list.add(value);
		return this;
	}

	public ListValue add(String value) {
		return add(new TextValue(value));
	}

	/**
	 * An int goes in as type 1 and a long as type 2, so 5 and 5L differ on the wire.
	 */
	public ListValue add(int value) {
		return add(new IntValue(value));
	}

	public ListValue add(long value) {
		return add(new DecimalValue(value));
	}

	/**
	 * Throws IndexOutOfBoundsException outside 0 to size - 1.
	 */
	public Value get(int i) {
		return list.get(i);
	}

	/**
	 * Whether a value of the list shows as the text.
	 */
	public boolean contains(String text) {
		// Compares by toString, so IntValue 5, DecimalValue 5 and TextValue "5" all match "5".
		for (Value v : list) {
			if (String.valueOf(v).equals(text)) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return list.size();
	}

	public boolean isEmpty() {
		return list.isEmpty();
	}

	public byte getValueType() {
		return 5;
	}

	public void write(DataOutputX out) throws IOException {
		out.writeInt(list.size());
		for (Value v : list) {
			out.writeValue(v);
		}
	}

	public String toString() {
		return list.toString();
	}
}
