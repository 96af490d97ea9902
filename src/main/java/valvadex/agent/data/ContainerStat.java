/*
 * Accumulates pod, container and resource counters that callers increment through the public
 * fields. It also keeps a set of distinct nodes and per-reason pod counts, and turns these into
 * one MapValue with toMapValue.
 */
package valvadex.agent.data;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import valvadex.lang.value.IntValue;
import valvadex.lang.value.MapValue;

/**
 * Pod, container and resource totals of the cluster or of one namespace.
 */
public class ContainerStat {
	public long running_pod;
	public long pending_pod;
	public long succeeded_pod;
	public long failed_pod;
	public long unknown_pod;
	public long running_container;
	public long terminated_container;
	public long stopped_container;
	public long waiting_container;
	public long available_pod;
	public long unavailable_pod;
	public long desired_pod;
	public long request_cpu;
	public long request_memory;
	public long limit_cpu;
	public long limit_memory;
	/**
	 * toMapValue reports the size of nodeNames under "nodes", not this field.
	 */
	public long nodes;
	public long readyNodeNum;
	public long notReadyNodeNum;
	public long unKnownNodeNum;

	/**
	 * A set, so adding the same node twice counts it once.
	 */
	private final Set<String> nodeNames = new HashSet<String>();
	private final Map<String, IntValue> podReason = new LinkedHashMap<String, IntValue>();

	public void addNode(String name) {
		nodeNames.add(name);
	}

	public void addPodReason(String reason) {
		// Starts a reason at 0 the first time it is seen, then increments its IntValue in place;
		// adding Evicted twice gives 2.
		podReason.computeIfAbsent(reason, k -> new IntValue(0)).value++;
	}

	/**
	 * Returns the live map, so changes the caller makes show up in later toMapValue calls.
	 */
	public Map<String, IntValue> getPodReason() {
		return podReason;
	}

	/**
	 * The counters under the field names of the cluster kube_stat pack, nodes being the number of
	 * distinct nodes added, then the pod reasons with their counts.
	 */
	public MapValue toMapValue() {
		MapValue m = new MapValue();
		// These keys differ from the field names: container counts take a plural, and resource
		// totals take a total_ prefix.
		m.put("running_containers", running_container);
		m.put("stopped_containers", stopped_container);
		m.put("waiting_containers", waiting_container);
		m.put("running_pod", running_pod);
		m.put("pending_pod", pending_pod);
		m.put("succeeded_pod", succeeded_pod);
		m.put("failed_pod", failed_pod);
		m.put("unknown_pod", unknown_pod);
		m.put("nodes", nodeNames.size());
		m.put("desired_pod", desired_pod);
		m.put("available_pod", available_pod);
		m.put("unavailable_pod", unavailable_pod);
		m.put("total_request_cpu", request_cpu);
		m.put("total_request_memory", request_memory);
		m.put("total_limit_cpu", limit_cpu);
		m.put("total_limit_memory", limit_memory);
		// Pod reasons go last, in the order they were first added.
		podReason.forEach(m::put);
		return m;
	}
}
