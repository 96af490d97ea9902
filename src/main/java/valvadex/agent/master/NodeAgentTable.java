/*
 * Keeps a live table of connected node agents. getInstance binds the port in the constructor,
 * throwing IllegalStateException if it cannot, then starts the listener as a daemon thread. Each
 * accepted connection gets its own daemon reader, which registers the agent and removes it when
 * the stream ends. getAllNodes returns the same map the readers change.
 */
package valvadex.agent.master;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.MapValue;
import valvadex.util.IntKeyLinkedMap;

/**
 * Listens on master_agent_port for node agents. A node agent writes its oid (int) and name (UTF),
 * and is held in the table while its connection stays open.
 */
public class NodeAgentTable extends Thread {
	private static NodeAgentTable instance;

	/**
	 * Keyed by oid, so a second agent sending the same oid replaces the first one's entry. The
	 * first of the two connections to close removes that entry.
	 */
	private final IntKeyLinkedMap<MapValue> nodes = new IntKeyLinkedMap<MapValue>();
	private final ServerSocket server;

	public static final synchronized NodeAgentTable getInstance() {
		if (instance == null) {
			instance = new NodeAgentTable();
			instance.setName("ValvaDex-NodeAgentTable");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	private NodeAgentTable() {
		try {
			server = new ServerSocket(Configure.getInstance().master_agent_port);
		} catch (IOException e) {
			throw new IllegalStateException("master_agent_port " + Configure.getInstance().master_agent_port, e);
		}
	}

	public void run() {
		for (;;) {
			try {
				// An accept failure is logged at most once a minute, and the loop goes on
				// accepting.
				final Socket socket = server.accept();
				Thread reader = new Thread(() -> hold(socket), "ValvaDex-NodeAgent");
				reader.setDaemon(true);
				reader.start();
			} catch (IOException e) {
				Logger.println("NodeAgentTable", 60, e);
			}
		}
	}

	/**
	 * Registers the node agent, waits until its connection closes, then drops it.
	 */
	private void hold(Socket socket) {
		int oid = 0;
		// Stops a connection that drops before sending its oid and name from removing an entry.
		boolean registered = false;
		try (Socket s = socket; DataInputStream in = new DataInputStream(s.getInputStream())) {
			oid = in.readInt();
			String oname = in.readUTF();
			MapValue node = new MapValue();
			node.put("oid", new DecimalValue(oid));
			node.put("oname", oname);
			nodes.put(oid, node);
			registered = true;
			Logger.println("NodeAgentTable", "registered oid=" + oid + " oname=" + oname);
			// Reads and discards any further bytes until the peer closes and read returns -1. This
			// keeps the entry while the connection is open.
			while (in.read() >= 0) {
			}
		} catch (IOException e) {
			Logger.println("NodeAgentTable", e.toString());
		}
		if (registered) {
			nodes.remove(oid);
			Logger.println("NodeAgentTable", "closed oid=" + oid);
		}
	}

	public IntKeyLinkedMap<MapValue> getAllNodes() {
		return nodes;
	}
}
