package valvadex.lang.value;

import java.io.IOException;

import valvadex.io.DataOutputX;

/**
 * A typed value of a pack. On the wire it is its type byte, then what write puts.
 */
public abstract class Value {
	/**
	 * Must differ per class; DataOutputX.writeValue writes 0 for a null value.
	 */
	public abstract byte getValueType();

	public abstract void write(DataOutputX out) throws IOException;
}
