/*
 * Pack type 3. It writes the common header, then the agent's pcode and oid, then the counter map,
 * and a reader must take them in that order.
 */
package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

/**
 * The master agent's own counters of one tick.
 */
public class KubeMasterCountPack extends Pack {
	public long agentPcode;
	public int agentOid;
	public MapValue data = new MapValue();

	public short getPackType() {
		return 3;
	}

	public void put(String key, Value value) {
		data.put(key, value);
	}

	public void write(DataOutputX out) throws IOException {
		super.write(out);
		out.writeLong(agentPcode);
		out.writeInt(agentOid);
		data.write(out);
	}
}
