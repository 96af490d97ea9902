// Stands in for the node agent that runs on every node: registers with the master agent (oid, name)
// and stays connected until killed.
package valvadex.stubs;

import java.io.DataOutputStream;
import java.net.Socket;

public class NodeAgentStub {
	/** Args: host (default 127.0.0.1), port (default 6610), oid, name. */
	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 6610;
		int oid = args.length > 2 ? Integer.parseInt(args[2]) : 1001;
		String name = args.length > 3 ? args[3] : "node-agent-1";
		try (Socket s = new Socket(host, port)) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeInt(oid);
			out.writeUTF(name);
			out.flush();
			System.out.println("node agent stand-in " + name + " (oid " + oid + ") connected to " + host + ":" + port);
			while (s.getInputStream().read() >= 0) {
				// stays until the master agent closes or this process is killed
			}
		}
	}
}
