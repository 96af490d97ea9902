/*
 * A long value: type byte 2, then eight big-endian bytes. toString gives the digits, which
 * ListValue.contains compares against.
 */
package valvadex.lang.value;

import java.io.IOException;

import valvadex.io.DataOutputX;

public class DecimalValue extends Value {
	public long value;

	public DecimalValue(long value) {
		this.value = value;
	}

	public byte getValueType() {
		return 2;
	}

	public void write(DataOutputX out) throws IOException {
		out.writeLong(value);
	}

	public String toString() {
		return String.valueOf(value);
	}
}
