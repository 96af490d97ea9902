/*
 * Pack type 2. It writes the common header, then the int id, then the parameter map, where put
 * overwrites an earlier parameter with that key.
 */
package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

/**
 * Parameters of one kind, told apart by id.
 */
public class ParamPack extends Pack {
	public int id;
	public MapValue param = new MapValue();

	public short getPackType() {
		return 2;
	}

	public void put(String key, Value value) {
		param.put(key, value);
	}

	public void write(DataOutputX out) throws IOException {
		super.write(out);
		out.writeInt(id);
		param.write(out);
	}
}
