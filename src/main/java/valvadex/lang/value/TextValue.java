package valvadex.lang.value;

import java.io.IOException;

import valvadex.io.DataOutputX;

/**
 * A text. toString is the text itself, so a caller can route by it.
 */
public class TextValue extends Value {
	public String value;

	public TextValue(String value) {
		this.value = value;
	}

	public byte getValueType() {
		return 4;
	}

	public void write(DataOutputX out) throws IOException {
		out.writeText(value);
	}

	public String toString() {
		// Returns null when value is null, while write sends that as an empty text.
		return value;
	}
}
