/*
 * Pack type 4. It writes the common header followed only by the statistics map, where put replaces
 * any value under the same key.
 */
package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

/**
 * The master agent's statistics of one stat interval.
 */
public class KubeMasterStatPack extends Pack {
	public MapValue data = new MapValue();

	public short getPackType() {
		return 4;
	}

	public void put(String key, Value value) {
		data.put(key, value);
	}

	public void write(DataOutputX out) throws IOException {
		super.write(out);
		data.write(out);
	}
}
