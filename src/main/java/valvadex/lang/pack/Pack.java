package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataOutputX;

/**
 * A record sent to the collection server: the project, the agent and the time it belongs to, then
 * what each kind adds.
 */
public abstract class Pack {
	public long pcode;
	public int oid;
	public long time;

	public abstract short getPackType();

	/**
	 * 20 bytes in this order: pcode 8, oid 4, time 8. Subclasses call this first.
	 */
	public void write(DataOutputX out) throws IOException {
		out.writeLong(pcode);
		out.writeInt(oid);
		out.writeLong(time);
	}
}
