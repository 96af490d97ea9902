package valvadex.agent.data;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import valvadex.agent.Configure;
import valvadex.agent.Logger;

/**
 * Sends packs to the collection server at server_host:server_port over one TCP connection, opened
 * when first needed and again after a failure. Each pack goes as a frame: short pack type, int
 * length, the pack's bytes. A pack that can't be sent is logged and dropped.
 */
public class DataPackSender {
	private static Socket socket;
	private static DataOutputStream out;

	public static synchronized void send(int oid, short packType, byte[] pack) {
		try {
			// out is null before the first send and after any failure, so the next send opens a
			// new connection.
			if (out == null) {
				Configure conf = Configure.getInstance();
				socket = new Socket(conf.server_host, conf.server_port);
				out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			}
			out.writeShort(packType);
			// Frame: a 2-byte type, a 4-byte big-endian length, then the bytes. A 100-byte pack
			// goes out as 106 bytes.
			out.writeInt(pack.length);
			out.write(pack);
			// Flushed per pack so the buffer doesn't hold it back until later sends.
			out.flush();
		} catch (IOException e) {
			// Logged at most once a minute while the server stays unreachable; the failed pack is
			// not retried.
			Logger.println("DataPackSender", 60, e);
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException ignore) {
			}
			// Both are cleared so the next call reconnects instead of writing to a broken stream.
			socket = null;
			out = null;
		}
	}
}
