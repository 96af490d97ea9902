/*
 * Serves one pod with a fresh OOM kill and one Warning event of count 2 through KubeApiServerStub,
 * and checks that each is reported only once over repeated reads. The OOM test builds
 * StatisticsExecutingManagerEx by reflection without starting it and calls updateTotalCounter
 * itself, so no background pass runs in between. The event test reads KubernetesEventListener's
 * stats three times, changing the event's count in the stub's object list before the third read.
 */
package valvadex.agent.counter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.kubernetes.client.openapi.Configuration;
import io.kubernetes.client.util.ClientBuilder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.agent.Configure;
import valvadex.agent.event.KubernetesEventListener;
import valvadex.lang.H2;
import valvadex.lang.value.MapValue;
import valvadex.stubs.CollectionServerStub;
import valvadex.stubs.KubeApiServerStub;

/** What repeats across passes over the same cluster is counted once: an OOM kill, an event's occurrences. */
class RepeatedPassTest {
	static final String CLUSTER = """
			apiVersion: v1
			kind: Pod
			metadata: {name: app, namespace: ops}
			spec: {nodeName: n1, containers: [{name: app, image: "app:1"}]}
			status: {phase: Running, containerStatuses: [{name: app, image: "app:1", containerID: "containerd://c1",
			  state: {running: {}}, lastState: {terminated: {reason: OOMKilled, finishedAt: %s}}}]}
			---
			apiVersion: v1
			kind: Event
			metadata: {name: e1, namespace: ops}
			involvedObject: {kind: Pod, name: app}
			type: Warning
			count: 2
			""";
	static KubeApiServerStub api;

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		// finishedAt is now to the second, so the kill counts as fresh on the first pass.
		Files.writeString(dir.resolve("c.yaml"), CLUSTER.formatted(Instant.now().truncatedTo(ChronoUnit.SECONDS)));
		api = new KubeApiServerStub(dir);
		Configuration.setDefaultApiClient(new ClientBuilder().setBasePath("http://127.0.0.1:" + api.start(0)).build());
		// The property names a file that does not exist; of the settings only server_port is set,
		// to a collection server whose packs this class never reads.
		System.setProperty("valvadex.conf", "no-such-file.conf");
		Configure.getInstance().server_port = new CollectionServerStub().start(0);
	}

	@Test
	void oomKillCountedOnceOverTwoPasses() throws Exception {
		Constructor<StatisticsExecutingManagerEx> c = StatisticsExecutingManagerEx.class.getDeclaredConstructor();
		c.setAccessible(true);
		// not started: the test runs its passes
		StatisticsExecutingManagerEx stats = c.newInstance();
		Method pass = StatisticsExecutingManagerEx.class.getDeclaredMethod("updateTotalCounter");
		pass.setAccessible(true);
		List<String> counted = new ArrayList<>();
		// Two passes over an unchanged cluster, reading the OOM stats after each: the first gives
		// ops=1 and the second gives nothing more for the same kill.
		for (int i = 0; i < 2; i++) {
			pass.invoke(stats);
			stats.iterateOomStat((ns, n, groups) -> counted.add(ns + "=" + n));
		}
		assertEquals(List.of("ops=1"), counted);
	}

	@Test
	void eventOccurrencesHandedOnceEach() throws Exception {
		List<String> handed = new ArrayList<>();
		H2<String, MapValue> h = (ns, m) -> handed.add(ns + " " + m);
		KubernetesEventListener events = KubernetesEventListener.getInstance();
		// Count 2 is handed on the first read and nothing on the second, as the count has not
		// changed.
		events.iterateEventStats(h);
		events.iterateEventStats(h);
		// Raising the stub's event count to 5 makes the next read hand only the 3 new occurrences,
		// 5 minus the 2 already handed.
		api.objects.stream().filter(o -> o.get("kind").equals("Event")).forEach(o -> o.put("count", 5));
		events.iterateEventStats(h);
		assertEquals(List.of("ops {Warning=2}", "ops {Warning=3}"), handed);
	}
}
