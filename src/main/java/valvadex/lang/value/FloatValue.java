/*
 * A float value: type byte 3, then the four IEEE 754 bytes from writeFloat. toString gives Java's
 * float text, such as "2.5".
 */
package valvadex.lang.value;

import java.io.IOException;

import valvadex.io.DataOutputX;

public class FloatValue extends Value {
	public float value;

	public FloatValue(float value) {
		this.value = value;
	}

	public byte getValueType() {
		return 3;
	}

	public void write(DataOutputX out) throws IOException {
		out.writeFloat(value);
	}

	public String toString() {
		return String.valueOf(value);
	}
}
