package valvadex.agent.counter;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.models.V1OwnerReference;
import io.kubernetes.client.openapi.models.V1Pod;

import java.util.List;

import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

/**
 * Pod and container totals of one pod group: the pods of one controller (a ReplicaSet,
 * DaemonSet, StatefulSet, ReplicationController...) or a pod of its own.
 */
public class PodStat {
	public long running_pod;
	public long pending_pod;
	public long succeeded_pod;
	public long failed_pod;
	public long unknown_pod;
	public long running_container;
	public long terminated_container;
	public long stopped_container;
	public long waiting_container;
	public long request_cpu;
	public long request_memory;
	public long limit_cpu;
	public long limit_memory;
	public long desired_pod;
	public long available_pod;

	private String namespace;
	private String kind;
	private String name;
	private final MapValue additionalTags = new MapValue();

	/**
	 * "namespace/Kind/name" of the object's controller: for a pod its first owner reference, else
	 * the object itself, so that a pod and its ReplicaSet give the same key.
	 */
	public static String getPodGroup(KubernetesObject o) {
		// This uses no Deployment step, unlike setGroup, so two ReplicaSets of one Deployment stay
		// separate groups. For example, a pod owned by ReplicaSet web-5d8 in namespace shop gives
		// "shop/ReplicaSet/web-5d8".
		String[] c = controller(o, false);
		return o.getMetadata().getNamespace() + "/" + c[0] + "/" + c[1];
	}

	/**
	 * Records the group's namespace, kind and name for the tags. A ReplicaSet owned by a
	 * Deployment takes the Deployment's kind and name, so the ReplicaSets of one Deployment share
	 * a group name.
	 */
	public void setGroup(KubernetesObject o) {
		// group=true: a ReplicaSet owned by a Deployment takes the Deployment's kind and name,
		// while a pod still takes its first owner.
		String[] c = controller(o, true);
		namespace = o.getMetadata().getNamespace();
		kind = c[0];
		name = c[1];
	}

	/**
	 * Kind and name of the pod's first owner, or, when group is set, of an object's Deployment
	 * owner; else of the object itself. List items carry no kind, so it comes from the model
	 * class: V1ReplicaSet gives "ReplicaSet".
	 */
	private static String[] controller(KubernetesObject o, boolean group) {
		List<V1OwnerReference> refs = o.getMetadata().getOwnerReferences();
		// Only the first owner reference is looked at; a null or empty list means the object
		// stands for itself.
		V1OwnerReference r = refs == null || refs.isEmpty() ? null : refs.get(0);
		// && binds before ||: a pod takes any first owner, while other objects take only a
		// Deployment owner, and only when group is set.
		if (r != null && (o instanceof V1Pod || group && "Deployment".equals(r.getKind()))) {
			return new String[] { r.getKind(), r.getName() };
		}
		// substring(2) drops the two-character version prefix of the model class name, e.g.
		// V1StatefulSet -> "StatefulSet". A pod without an owner gives "Pod".
		return new String[] { o.getClass().getSimpleName().substring(2), o.getMetadata().getName() };
	}

	/** null until setGroup is called */
	public String getNamespace() {
		return namespace;
	}

	/** null until setGroup is called */
	public String getName() {
		return name;
	}

	public void setAdditionalTag(String key, Value value) {
		additionalTags.put(key, value);
	}

	/**
	 * namespace, kind and name, then the additional tags.
	 */
	public MapValue getTags() {
		MapValue m = new MapValue();
		m.put("namespace", namespace);
		m.put("kind", kind);
		m.put("name", name);
		// putAll runs last, so an additional tag named namespace, kind or name replaces the
		// group's own value.
		m.putAll(additionalTags);
		return m;
	}

	/**
	 * Adds every counter of o; namespace, kind, name and the additional tags are left as they are.
	 */
	public void add(PodStat o) {
		running_pod += o.running_pod;
		pending_pod += o.pending_pod;
		succeeded_pod += o.succeeded_pod;
		failed_pod += o.failed_pod;
		unknown_pod += o.unknown_pod;
		running_container += o.running_container;
		terminated_container += o.terminated_container;
		stopped_container += o.stopped_container;
		waiting_container += o.waiting_container;
		request_cpu += o.request_cpu;
		request_memory += o.request_memory;
		limit_cpu += o.limit_cpu;
		limit_memory += o.limit_memory;
		desired_pod += o.desired_pod;
		available_pod += o.available_pod;
	}

	/**
	 * The field names are the counter names one to one, unlike ContainerStat.toMapValue, which
	 * renames some of them.
	 */
	public MapValue getFields() {
		MapValue m = new MapValue();
		m.put("running_pod", running_pod);
		m.put("pending_pod", pending_pod);
		m.put("succeeded_pod", succeeded_pod);
		m.put("failed_pod", failed_pod);
		m.put("unknown_pod", unknown_pod);
		m.put("running_container", running_container);
		m.put("terminated_container", terminated_container);
		m.put("stopped_container", stopped_container);
		m.put("waiting_container", waiting_container);
		m.put("request_cpu", request_cpu);
		m.put("request_memory", request_memory);
		m.put("limit_cpu", limit_cpu);
		m.put("limit_memory", limit_memory);
		m.put("desired_pod", desired_pod);
		m.put("available_pod", available_pod);
		return m;
	}
}
