package valvadex.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import valvadex.lang.pack.Pack;
import valvadex.lang.value.Value;

/**
 * Writes packs and values in the agent's wire format (big-endian, texts as int length and UTF-8).
 */
public class DataOutputX extends DataOutputStream {
	public DataOutputX(OutputStream out) {
		super(out);
	}

	/**
	 * A null text is written as an empty one.
	 */
	public void writeText(String text) throws IOException {
		byte[] b = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
		// The length counts UTF-8 bytes, not chars: "é" is written as length 2. Null and "" are
		// alike on the wire.
		writeInt(b.length);
		write(b);
	}

	/**
	 * The type byte, then the value; a null value is the type byte 0 alone.
	 */
	public void writeValue(Value value) throws IOException {
		if (value == null) {
			writeByte(0);
			return;
		}
		writeByte(value.getValueType());
		value.write(this);
	}

	public static byte[] toBytes(Pack pack) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			// The bytes hold only what write puts; getPackType is not written.
			pack.write(new DataOutputX(bytes));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}
}
