package valvadex.agent.util;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.openapi.apis.AutoscalingV2Api;
import io.kubernetes.client.openapi.apis.BatchV1Api;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.apis.NetworkingV1Api;
import io.kubernetes.client.openapi.apis.VersionApi;
import io.kubernetes.client.openapi.models.V1CronJob;
import io.kubernetes.client.openapi.models.V1DaemonSet;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.kubernetes.client.openapi.models.V1Endpoints;
import io.kubernetes.client.openapi.models.V1Ingress;
import io.kubernetes.client.openapi.models.V1Job;
import io.kubernetes.client.openapi.models.V1Namespace;
import io.kubernetes.client.openapi.models.V1Node;
import io.kubernetes.client.openapi.models.V1PersistentVolume;
import io.kubernetes.client.openapi.models.V1PersistentVolumeClaim;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1ReplicaSet;
import io.kubernetes.client.openapi.models.V1ReplicationController;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1StatefulSet;
import io.kubernetes.client.openapi.models.V2HorizontalPodAutoscaler;
import io.kubernetes.client.openapi.models.VersionInfo;

import java.util.List;
import java.util.Map;

import valvadex.agent.Logger;
import valvadex.agent.counter.PodStat;
import valvadex.agent.data.ContainerStat;
import valvadex.agent.data.Hpa;
import valvadex.agent.k8s.V1PodSimple;
import valvadex.lang.H1;
import valvadex.lang.H2;
import valvadex.lang.H3;
import valvadex.lang.H4;
import valvadex.lang.value.IntValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.DateUtil;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

/**
 * Reads the cluster through client-java's default ApiClient (each call asks the API server), and
 * holds the statistics that StatisticsExecutingManagerEx publishes for the counter thread.
 */
public class KubernetesAPIHelper {
	private static KubernetesAPIHelper instance;

	/** namespace -> its totals */
	public volatile StringKeyLinkedMap<ContainerStat> containerStat = new StringKeyLinkedMap<ContainerStat>();
	/**
	 * Each set* method replaces a whole map, and the readers copy the field into a local once, so
	 * one loop walks a single published map.
	 */
	private volatile StringKeyLinkedMap<PodStat> podStat = new StringKeyLinkedMap<PodStat>();
	private volatile StringKeyLinkedMap<NodeStat> nodeStat = new StringKeyLinkedMap<NodeStat>();
	/** node -> namespaces (TextValues) with pods on it */
	private volatile StringKeyLinkedMap<ListValue> nodeNamespaces = new StringKeyLinkedMap<ListValue>();
	/** namespace -> ReplicaSet name -> its owner */
	private volatile StringKeyLinkedMap<StringKeyLinkedMap<ReplicaSetParent>> replicaSetParent = new StringKeyLinkedMap<StringKeyLinkedMap<ReplicaSetParent>>();
	/** namespace -> Job name -> its owner */
	private volatile StringKeyLinkedMap<StringKeyLinkedMap<JobParent>> jobParent;
	/**
	 * null until updatePodMetadata is called.
	 */
	private volatile List<V1PodSimple> podMetadata;
	/**
	 * Keys are only ever added or overwritten, never removed, so a value set on one pass stays
	 * readable after later passes.
	 */
	private final StringKeyLinkedMap<Value> perfValues = new StringKeyLinkedMap<Value>();
	private final StringKeyLinkedMap<Map<String, IntValue>> perfMaps = new StringKeyLinkedMap<Map<String, IntValue>>();

	public static final synchronized KubernetesAPIHelper getInstance() {
		if (instance == null) {
			instance = new KubernetesAPIHelper();
		}
		return instance;
	}

	/** Pods by uid; empty when the API server can't be read. */
	public StringKeyLinkedMap<V1Pod> getAllPod() {
		// Keyed by uid. Every call lists all pods from the API server.
		return collect("KubernetesAPIHelper.getAllPod", false, this::listPodsFromCache);
	}

	/** Services by "namespace-name"; empty when the API server can't be read. */
	public StringKeyLinkedMap<V1Service> getAllService() {
		// Keyed by "namespace-name", so services with the same name in two namespaces stay apart.
		// Because of the "-" joiner, namespace "a-b" with name "c" and namespace "a" with name
		// "b-c" both give "a-b-c".
		return collect("KubernetesAPIHelper.getAllService", true, h -> each(new CoreV1Api()
				.listServiceForAllNamespaces(null, null, null, null, null, null, null, null, null, null).getItems(), h));
	}

	/** Endpoints by "namespace-name"; empty when the API server can't be read. */
	public StringKeyLinkedMap<V1Endpoints> getAllEndpoints() {
		return collect("KubernetesAPIHelper.getAllEndpoints", true, h -> each(new CoreV1Api()
				.listEndpointsForAllNamespaces(null, null, null, null, null, null, null, null, null, null).getItems(), h));
	}

	/** Ingresses by uid; empty when the API server can't be read. */
	public StringKeyLinkedMap<V1Ingress> getAllIngress() {
		return collect("KubernetesAPIHelper.getAllIngress", false, this::listIngress);
	}

	/** PersistentVolumes by uid; empty when the API server can't be read. */
	public StringKeyLinkedMap<V1PersistentVolume> getAllPersistentVolume() {
		// Keyed by uid, since a PersistentVolume has no namespace.
		return collect("KubernetesAPIHelper.getAllPersistentVolume", false, h -> each(new CoreV1Api()
				.listPersistentVolume(null, null, null, null, null, null, null, null, null, null).getItems(), h));
	}

	/** PersistentVolumeClaims by uid; empty when the API server can't be read. */
	public StringKeyLinkedMap<V1PersistentVolumeClaim> getAllPersistentVolumeClaim() {
		return collect("KubernetesAPIHelper.getAllPersistentVolumeClaim", false, h -> each(new CoreV1Api()
				.listPersistentVolumeClaimForAllNamespaces(null, null, null, null, null, null, null, null, null, null)
				.getItems(), h));
	}

	/**
	 * The objects the lister hands, keyed by "namespace-name" or by uid; a failed list is logged
	 * (at most once per 10 minutes) and gives an empty map.
	 */
	private static <T extends KubernetesObject> StringKeyLinkedMap<T> collect(String id, boolean byName,
			H1<H1<T>> lister) {
		StringKeyLinkedMap<T> map = new StringKeyLinkedMap<T>();
		try {
			// Whatever was put before an exception stays in the map that is returned.
			lister.process(o -> map.put(byName
					? StringUtil.join("-", new String[] { o.getMetadata().getNamespace(), o.getMetadata().getName() })
					: o.getMetadata().getUid(), o));
		} catch (Exception e) {
			// 60 * 10 seconds: at most one log line per 10 minutes for this id.
			Logger.println(id, 60 * 10, e);
		}
		return map;
	}

	/**
	 * Stops at the first exception from the handler; later items aren't handed.
	 */
	private static <T> void each(List<T> items, H1<T> handler) throws Exception {
		for (T item : items) {
			handler.process(item);
		}
	}

	public void listPodsFromCache(H1<V1Pod> handler) throws Exception {
		// All ten nulls take the server defaults: no selectors and no limit, so the whole list
		// comes back in one reply.
		each(new CoreV1Api().listPodForAllNamespaces(null, null, null, null, null, null, null, null, null, null)
				.getItems(), handler);
	}

	public void listNodes(H1<V1Node> handler) throws Exception {
		each(new CoreV1Api().listNode(null, null, null, null, null, null, null, null, null, null).getItems(), handler);
	}

	public void listNamespaces(H1<V1Namespace> handler) throws Exception {
		each(new CoreV1Api().listNamespace(null, null, null, null, null, null, null, null, null, null).getItems(),
				handler);
	}

	public void listReplicationController(H1<V1ReplicationController> handler) throws Exception {
		each(new CoreV1Api().listReplicationControllerForAllNamespaces(null, null, null, null, null, null, null,
				null, null, null).getItems(), handler);
	}

	public void listReplicas(H1<V1ReplicaSet> handler) throws Exception {
		each(new AppsV1Api().listReplicaSetForAllNamespaces(null, null, null, null, null, null, null, null, null,
				null).getItems(), handler);
	}

	public void listDaemonSets(H1<V1DaemonSet> handler) throws Exception {
		each(new AppsV1Api().listDaemonSetForAllNamespaces(null, null, null, null, null, null, null, null, null,
				null).getItems(), handler);
	}

	public void listStatefulSet(H1<V1StatefulSet> handler) throws Exception {
		each(new AppsV1Api().listStatefulSetForAllNamespaces(null, null, null, null, null, null, null, null, null,
				null).getItems(), handler);
	}

	public void listDeployments(H1<V1Deployment> handler) throws Exception {
		each(new AppsV1Api().listDeploymentForAllNamespaces(null, null, null, null, null, null, null, null, null,
				null).getItems(), handler);
	}

	public void listJobs(H1<V1Job> handler) throws Exception {
		each(new BatchV1Api().listJobForAllNamespaces(null, null, null, null, null, null, null, null, null, null)
				.getItems(), handler);
	}

	public void listCronJob(H1<V1CronJob> handler) throws Exception {
		each(new BatchV1Api().listCronJobForAllNamespaces(null, null, null, null, null, null, null, null, null, null)
				.getItems(), handler);
	}

	public void listIngress(H1<V1Ingress> handler) throws Exception {
		each(new NetworkingV1Api().listIngressForAllNamespaces(null, null, null, null, null, null, null, null, null,
				null).getItems(), handler);
	}

	/** The API server's /version, or null when it can't be read. */
	public VersionInfo getVersionInfo() {
		try {
			// A failure gives null instead of an exception, and is logged at most once per 10
			// minutes.
			return new VersionApi().getCode();
		} catch (Exception e) {
			Logger.println("KubernetesAPIHelper.getVersionInfo", 60 * 10, e);
			return null;
		}
	}

	/**
	 * True when the pod is Pending and was created more than a minute ago.
	 */
	public static boolean checkIsPodStuckInPending(V1Pod pod) {
		// Still Pending more than 60 000 ms after creation. Created 90 s ago gives true; created
		// 30 s ago gives false.
		return "Pending".equals(pod.getStatus().getPhase())
				&& DateUtil.currentTime() - pod.getMetadata().getCreationTimestamp().toInstant().toEpochMilli() > 60 * 1000;
	}

	/**
	 * Hands the kind and name of the ReplicaSet's owner, from the last lookup set; nothing when
	 * the ReplicaSet is unknown or has no owner.
	 */
	public void getParentByReplicaset(String namespace, String replicaSetName, H2<String, String> handler)
			throws Exception {
		// Without a ReplicaSet name, nothing is handed.
		if (replicaSetName == null) {
			return;
		}
		// Reads the lookup from the last setReplicaSetParentLookup; an unknown namespace gives
		// nothing.
		StringKeyLinkedMap<ReplicaSetParent> parents = replicaSetParent.get(namespace);
		ReplicaSetParent parent = parents == null ? null : parents.get(replicaSetName);
		if (parent != null) {
			handler.process(parent.parentKind, parent.parentName);
		}
	}

	public void setReplicaSetParentLookup(StringKeyLinkedMap<StringKeyLinkedMap<ReplicaSetParent>> lookup) {
		// The whole lookup is swapped by one volatile write, so readers see either the old map or
		// the new one.
		replicaSetParent = lookup;
	}

	public void setJobParentLookup(StringKeyLinkedMap<StringKeyLinkedMap<JobParent>> lookup) {
		jobParent = lookup;
	}

	public void updatePodMetadata(List<V1PodSimple> pods) {
		podMetadata = pods;
	}

	public void setPerfValue(String key, Value value) {
		perfValues.put(key, value);
	}

	/** null when unset */
	public Value getPerfValue(String key) {
		return perfValues.get(key);
	}

	/** Hands every perf value whose key starts with the prefix. */
	public void searchPerfValues(String prefix, H2<String, Value> handler) throws Exception {
		for (String key : perfValues.keyArray()) {
			// The match is case-sensitive, and the prefix "" hands every key.
			if (key.startsWith(prefix)) {
				handler.process(key, perfValues.get(key));
			}
		}
	}

	public void setPerfMap(String key, Map<String, IntValue> map) {
		perfMaps.put(key, map);
	}

	public Map<String, IntValue> getPerfMap(String key) {
		return perfMaps.get(key);
	}

	public void setNamespacedContainerStat(StringKeyLinkedMap<ContainerStat> stats) {
		containerStat = stats;
	}

	public void setNamespacedPodStat(StringKeyLinkedMap<PodStat> stats) {
		podStat = stats;
	}

	/** Hands the namespace, tags and fields of each pod group that has a group (setGroup). */
	public void iteratePodPerfValues(H3<String, MapValue, MapValue> handler) throws Exception {
		// Read once into a local, so the loop walks one map even if setNamespacedPodStat swaps it
		// meanwhile.
		StringKeyLinkedMap<PodStat> stats = podStat;
		for (String key : stats.keyArray()) {
			PodStat ps = stats.get(key);
			// Groups that never had setGroup have a null name and are skipped here, unlike in the
			// H1 variant.
			if (ps.getName() != null) {
				handler.process(ps.getNamespace(), ps.getTags(), ps.getFields());
			}
		}
	}

	/** Hands every pod group, with a group or not. */
	public void iteratePodPerfValues(H1<PodStat> handler) throws Exception {
		StringKeyLinkedMap<PodStat> stats = podStat;
		for (String key : stats.keyArray()) {
			handler.process(stats.get(key));
		}
	}

	public void setNodeStat(StringKeyLinkedMap<NodeStat> stats) {
		nodeStat = stats;
	}

	public void setNodeRelevantNamespaceListMap(StringKeyLinkedMap<ListValue> nodeNamespaces) {
		this.nodeNamespaces = nodeNamespaces;
	}

	/**
	 * For each node: its labels as tags and its other values as fields, handed to the node handler,
	 * then to the namespace handler once for each namespace listed for that node.
	 */
	public void iterateNodePerfValues(H3<String, MapValue, MapValue> nodeHandler,
			H4<String, String, MapValue, MapValue> namespaceHandler) throws Exception {
		StringKeyLinkedMap<NodeStat> stats = nodeStat;
		// The two maps are read one after the other, so a set between the reads can pair them from
		// different passes.
		StringKeyLinkedMap<ListValue> namespaces = nodeNamespaces;
		for (String node : stats.keyArray()) {
			MapValue tags = new MapValue();
			MapValue fields = new MapValue();
			// The same tags and fields objects go to the node call and to every namespace call, so
			// a handler that changes them changes what later calls see.
			stats.get(node).populate(tags, fields);
			nodeHandler.process(node, tags, fields);
			ListValue list = namespaces.get(node);
			// A node without a namespace list still gets its node call, just no namespace calls.
			for (int i = 0; list != null && i < list.size(); i++) {
				namespaceHandler.process(node, list.get(i).toString(), tags, fields);
			}
		}
	}

	/** Hands each HorizontalPodAutoscaler (autoscaling/v2) of all namespaces. */
	public void iterateHpa(H3<String, String, Hpa> handler) throws Exception {
		// Lists from the API server on every call. A failure is thrown to the caller, unlike the
		// getAll methods.
		for (V2HorizontalPodAutoscaler h : new AutoscalingV2Api().listHorizontalPodAutoscalerForAllNamespaces(null,
				null, null, null, null, null, null, null, null, null).getItems()) {
			Hpa hpa = new Hpa(h);
			handler.process(hpa.namespace, hpa.name, hpa);
		}
	}
}
