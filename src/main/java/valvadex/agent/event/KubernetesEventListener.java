package valvadex.agent.event;

import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.CoreV1Event;

import java.util.HashMap;
import java.util.Map;

import valvadex.lang.H2;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.MapValue;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringSet;

/**
 * Counts the Kubernetes events (core/v1) of each namespace by type, and keeps each node's label
 * keys.
 */
public class KubernetesEventListener {
	private static KubernetesEventListener instance;

	/** event uid -> its count at the previous call */
	private Map<String, Integer> lastCounts = new HashMap<String, Integer>();

	private final StringKeyLinkedMap<StringSet> nodeLabels = new StringKeyLinkedMap<StringSet>() {
		@Override
		protected StringSet create(String node) {
			return new StringSet();
		}
	};

	public static final synchronized KubernetesEventListener getInstance() {
		if (instance == null) {
			instance = new KubernetesEventListener();
		}
		return instance;
	}

	/**
	 * Lists the events of all namespaces and hands each namespace with new occurrences a map of
	 * event type -> occurrences since the previous call (all of them at the first call). An
	 * event's count grows as it repeats; one without a count is one occurrence.
	 */
	public synchronized void iterateEventStats(H2<String, MapValue> handler) throws Exception {
		StringKeyLinkedMap<MapValue> stats = new StringKeyLinkedMap<MapValue>() {
			@Override
			protected MapValue create(String namespace) {
				return new MapValue();
			}
		};
		Map<String, Integer> counts = new HashMap<String, Integer>();
		for (CoreV1Event e : new CoreV1Api()
				.listEventForAllNamespaces(null, null, null, null, null, null, null, null, null, null).getItems()) {
			// An event without a count is one occurrence. A count of 7 after 5 at the previous
			// call adds 2.
			int count = e.getCount() == null ? 1 : e.getCount();
			Integer last = lastCounts.get(e.getMetadata().getUid());
			// Only events still listed are carried over, so a deleted event's uid is forgotten.
			counts.put(e.getMetadata().getUid(), count);
			// A new uid adds its whole count; a count that stayed the same or went down adds
			// nothing.
			long added = count - (last == null ? 0 : last);
			if (added > 0) {
				// A namespace gets an entry only when something was added, so quiet namespaces
				// aren't handed.
				MapValue m = stats.intern(e.getMetadata().getNamespace());
				DecimalValue sum = (DecimalValue) m.get(e.getType());
				// Counts are summed per event type: two Warning events adding 2 and 3 give
				// Warning=5.
				m.put(e.getType(), added + (sum == null ? 0 : sum.value));
			}
		}
		// Replaced only after the whole list is read, so a failed list keeps the previous counts
		// for the next call.
		lastCounts = counts;
		for (String namespace : stats.keyArray()) {
			handler.process(namespace, stats.get(namespace));
		}
	}

	public void setNodeLabels(String node, String labelKey) {
		// A set per node, so a label key added twice is kept once.
		nodeLabels.intern(node).put(labelKey);
	}
}
