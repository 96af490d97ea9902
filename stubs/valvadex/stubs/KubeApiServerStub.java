// Stands in for the Kubernetes API server: serves the list calls and /version that the agent makes,
// from the manifests (YAML or JSON, several documents to a file) of one folder.
package valvadex.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.yaml.snakeyaml.Yaml;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class KubeApiServerStub {
	/** Every loaded object, as plain maps and lists. */
	public final List<Map<String, Object>> objects = new ArrayList<>();
	private final Map<String, String> kinds = new HashMap<>();
	private final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
	private HttpServer server;

	public KubeApiServerStub(Path folder) throws IOException {
		String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
		List<Path> files;
		try (Stream<Path> s = Files.list(folder)) {
			files = s.filter(p -> p.toString().matches(".*\\.(yaml|yml|json)")).sorted().toList();
		}
		for (Path f : files) {
			try (Reader r = Files.newBufferedReader(f)) {
				boolean json = f.toString().endsWith(".json");
				for (Object doc : json ? List.of(gson.fromJson(r, Object.class)) : new Yaml().loadAll(r)) {
					add(plain(doc), now);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void add(Object doc, String now) {
		if (!(doc instanceof Map)) {
			return;
		}
		Map<String, Object> o = (Map<String, Object>) doc;
		String kind = (String) o.get("kind");
		if (kind == null) {
			return;
		}
		Map<String, Object> meta = (Map<String, Object>) o.computeIfAbsent("metadata", k -> new LinkedHashMap<>());
		meta.putIfAbsent("uid", UUID.randomUUID().toString());
		meta.putIfAbsent("creationTimestamp", now);
		kinds.put(plural(kind), kind);
		objects.add(o);
	}

	/** YAML timestamps come back as Date: turn them into RFC3339 text again. */
	@SuppressWarnings("unchecked")
	private static Object plain(Object o) {
		if (o instanceof Date) {
			return ((Date) o).toInstant().toString();
		}
		if (o instanceof Map) {
			((Map<Object, Object>) o).replaceAll((k, v) -> plain(v));
		} else if (o instanceof List) {
			((List<Object>) o).replaceAll(KubeApiServerStub::plain);
		}
		return o;
	}

	/** Resource name of a kind: Pod pods, Ingress ingresses, Endpoints endpoints, NetworkPolicy networkpolicies. */
	static String plural(String kind) {
		String k = kind.toLowerCase();
		if (k.endsWith("ss")) {
			return k + "es";
		}
		if (k.endsWith("s")) {
			return k;
		}
		if (k.endsWith("y")) {
			return k.substring(0, k.length() - 1) + "ies";
		}
		return k + "s";
	}

	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		// Only the path is read, so query parameters such as labelSelector, fieldSelector or watch
		// are ignored and each list returns every match at once, unlike the real API server, which
		// filters and streams watches.
		String[] p = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/+");
		Object body = null;
		// Only GET is answered; other methods and discovery paths such as /api or
		// /apis/GROUP/VERSION get 404 here, where the real server serves them.
		if (ex.getRequestMethod().equals("GET")) {
			if (p.length == 1 && p[0].equals("version")) {
				body = version();
			} else if (p.length >= 3 && p[0].equals("api")) {
				body = list(p[1], p, 2);
			} else if (p.length >= 4 && p[0].equals("apis")) {
				body = list(p[1] + "/" + p[2], p, 3);
			}
		}
		int code = 200;
		if (body == null) {
			code = 404;
			body = Map.of("kind", "Status", "apiVersion", "v1", "metadata", Map.of(), "status", "Failure",
					"message", "the server could not find the requested resource " + ex.getRequestURI(),
					"reason", "NotFound", "code", 404);
		}
		byte[] b = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	/** p[i..] is PLURAL or namespaces/NS/PLURAL; null for any other path. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> list(String apiVersion, String[] p, int i) {
		String ns = null;
		if (p.length == i + 3 && p[i].equals("namespaces")) {
			ns = p[i + 1];
			i += 2;
		}
		// A path naming one object, such as .../pods/NAME, gets 404 here, while the real server
		// returns that object.
		if (p.length != i + 1) {
			return null;
		}
		String plural = p[i];
		List<Object> items = new ArrayList<>();
		for (Map<String, Object> o : objects) {
			Map<String, Object> meta = (Map<String, Object>) o.get("metadata");
			if (apiVersion.equals(o.get("apiVersion")) && plural.equals(plural((String) o.get("kind")))
					&& (ns == null || ns.equals(meta.get("namespace")))) {
				items.add(o);
			}
		}
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("apiVersion", apiVersion);
		m.put("kind", kinds.getOrDefault(plural, "") + "List");
		// List metadata carries no resourceVersion here, unlike the real server.
		m.put("metadata", Map.of());
		m.put("items", items);
		return m;
	}

	private static Map<String, Object> version() {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("major", "1");
		m.put("minor", "25");
		m.put("gitVersion", "v1.25.0-stub");
		m.put("gitCommit", "0000000000000000000000000000000000000000");
		m.put("gitTreeState", "clean");
		m.put("buildDate", "2022-08-23T17:38:15Z");
		m.put("goVersion", "go1.19");
		m.put("compiler", "gc");
		m.put("platform", System.getProperty("os.name").toLowerCase() + "/" + System.getProperty("os.arch"));
		return m;
	}

	/** Args: folder (default stubs/cluster), port (default 18080). Serves until killed. */
	public static void main(String[] args) throws IOException {
		KubeApiServerStub s = new KubeApiServerStub(Paths.get(args.length > 0 ? args[0] : "stubs/cluster"));
		for (Map<String, Object> o : s.objects) {
			Map<?, ?> meta = (Map<?, ?>) o.get("metadata");
			System.out.println("loaded " + o.get("apiVersion") + " " + o.get("kind") + " "
					+ (meta.get("namespace") == null ? "" : meta.get("namespace") + "/") + meta.get("name"));
		}
		int port = s.start(args.length > 1 ? Integer.parseInt(args[1]) : 18080);
		System.out.println("Kubernetes API server stand-in: " + s.objects.size() + " objects on http://127.0.0.1:" + port);
	}
}
