/*
 * Pack type 1. It writes the header, onode, category, tags and fields, in that order. Every put
 * overload fills fields and every putTag fills tags. Texts and longs are wrapped as TextValue or
 * DecimalValue.
 */
package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

/**
 * A metric record of one category: tags name what it is about, fields hold the values.
 */
public class TagCountPack extends Pack {
	public int onode;
	public String category;
	public MapValue tags = new MapValue();
	public MapValue fields = new MapValue();

	public short getPackType() {
		return 1;
	}

	public void put(String key, Value value) {
		fields.put(key, value);
	}

	public void put(String key, String value) {
		fields.put(key, value);
	}

	public void put(String key, long value) {
		fields.put(key, value);
	}

	public void putTag(String key, Value value) {
		tags.put(key, value);
	}

	public void putTag(String key, String value) {
		tags.put(key, value);
	}

	public void putTag(String key, long value) {
		tags.put(key, value);
	}

	public void write(DataOutputX out) throws IOException {
		super.write(out);
		out.writeInt(onode);
		// writeText sends a null category as an empty text.
		out.writeText(category);
		tags.write(out);
		fields.write(out);
	}
}
