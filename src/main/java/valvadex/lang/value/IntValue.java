/*
 * Type byte 1, then four big-endian bytes. An int passed to MapValue.put widens to long and
 * becomes a DecimalValue instead.
 */
package valvadex.lang.value;

import java.io.IOException;

import valvadex.io.DataOutputX;

public class IntValue extends Value {
	public int value;

	public IntValue(int value) {
		this.value = value;
	}

	public byte getValueType() {
		return 1;
	}

	public void write(DataOutputX out) throws IOException {
		out.writeInt(value);
	}

	public String toString() {
		return String.valueOf(value);
	}
}
