// Stands in for the collection server (the vendor's backend): reads the frames that DataPackSender
// writes, decodes each pack and prints it as one line.
package valvadex.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class CollectionServerStub {
	/** One decoded pack. fields holds the map of every pack type; tags only TagCountPack's. */
	public static class Received {
		public String type;
		public long pcode;
		public int oid;
		public long time;
		public String category;
		public int id;
		public int onode;
		public long agentPcode;
		public int agentOid;
		public Map<String, Object> tags;
		public Map<String, Object> fields;

		public String toString() {
			String s = type + " pcode=" + pcode + " oid=" + oid + " time=" + time;
			if (type.equals("TagCountPack")) {
				return s + " category=" + category + " onode=" + onode + " tags=" + tags + " fields=" + fields;
			}
			if (type.equals("ParamPack")) {
				s += " id=" + id;
			} else if (type.equals("KubeMasterCountPack")) {
				s += " agentPcode=" + agentPcode + " agentOid=" + agentOid;
			}
			return s + " " + fields;
		}
	}

	public final List<Received> received = Collections.synchronizedList(new ArrayList<>());
	private ServerSocket server;

	public int start(int port) throws IOException {
		server = new ServerSocket(port);
		daemon(() -> {
			try {
				for (;;) {
					Socket s = server.accept();
					daemon(() -> read(s));
				}
			} catch (IOException e) {
				// closed by stop()
			}
		});
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private void read(Socket s) {
		try (s; DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()))) {
			for (;;) {
				short type = in.readShort();
				byte[] b = new byte[in.readInt()];
				in.readFully(b);
				try {
					Received r = decode(type, new DataInputStream(new ByteArrayInputStream(b)));
					System.out.println(r);
					synchronized (received) {
						received.add(r);
						received.notifyAll();
					}
				} catch (IOException e) {
					System.out.println("pack type " + type + " of " + b.length + " bytes not decoded: " + e);
				}
			}
		} catch (EOFException e) {
			// the sender closed the connection
		} catch (IOException e) {
			System.out.println("connection " + s.getRemoteSocketAddress() + ": " + e);
		}
	}

	/** Waits up to timeoutMs for a received pack that matches; null when none came. */
	public Received waitFor(Predicate<Received> p, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (received) {
			for (;;) {
				for (Received r : received) {
					if (p.test(r)) {
						return r;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				received.wait(left);
			}
		}
	}

	private static final String[] TYPES = { null, "TagCountPack", "ParamPack", "KubeMasterCountPack",
			"KubeMasterStatPack" };

	static Received decode(short type, DataInputStream in) throws IOException {
		if (type < 1 || type >= TYPES.length) {
			throw new IOException("unknown pack type");
		}
		Received r = new Received();
		r.type = TYPES[type];
		r.pcode = in.readLong();
		r.oid = in.readInt();
		r.time = in.readLong();
		if (type == 1) {
			r.onode = in.readInt();
			r.category = text(in);
			r.tags = map(in);
		} else if (type == 2) {
			r.id = in.readInt();
		} else if (type == 3) {
			r.agentPcode = in.readLong();
			r.agentOid = in.readInt();
		}
		r.fields = map(in);
		return r;
	}

	static String text(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	static Map<String, Object> map(DataInputStream in) throws IOException {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int n = in.readInt(); n > 0; n--) {
			m.put(text(in), value(in));
		}
		return m;
	}

	static Object value(DataInputStream in) throws IOException {
		byte t = in.readByte();
		switch (t) {
		case 0:
			return null;
		case 1:
			return in.readInt();
		case 2:
			return in.readLong();
		case 3:
			return in.readFloat();
		case 4:
			return text(in);
		case 5:
			List<Object> l = new ArrayList<>();
			for (int n = in.readInt(); n > 0; n--) {
				l.add(value(in));
			}
			return l;
		case 6:
			return map(in);
		default:
			throw new IOException("unknown value type " + t);
		}
	}

	/** Arg: port (default 6600). Serves until killed. */
	public static void main(String[] args) throws Exception {
		int port = new CollectionServerStub().start(args.length > 0 ? Integer.parseInt(args[0]) : 6600);
		System.out.println("collection server stand-in listening on port " + port);
		Thread.currentThread().join();
	}
}
