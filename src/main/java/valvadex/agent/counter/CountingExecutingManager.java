/*
 * Runs a daemon loop that, once per count interval, builds agent count packs and Kubernetes
 * resource packs and pushes them out. The resource packs are built from cluster objects cached by
 * KubernetesAPIHelper. Each pass floors the clock to the interval and sends the count pack. It
 * then sends the stat pack when its own interval has passed, and calls the resource collectors in
 * a fixed order, each inside its own catch so one failure does not stop the rest. Endpoints and
 * ingresses fill two uid lookup maps that are later flattened into mapping packs. Packs go to
 * DataPackSender, to one namespace through ProjectNamespaceHelper.send, or to every namespace
 * through sendAll.
 */
package valvadex.agent.counter;

import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1ContainerPort;
import io.kubernetes.client.openapi.models.V1ContainerState;
import io.kubernetes.client.openapi.models.V1ContainerStateRunning;
import io.kubernetes.client.openapi.models.V1ContainerStateTerminated;
import io.kubernetes.client.openapi.models.V1ContainerStateWaiting;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1EndpointAddress;
import io.kubernetes.client.openapi.models.V1EndpointSubset;
import io.kubernetes.client.openapi.models.V1Endpoints;
import io.kubernetes.client.openapi.models.V1HTTPIngressRuleValue;
import io.kubernetes.client.openapi.models.V1Ingress;
import io.kubernetes.client.openapi.models.V1IngressRule;
import io.kubernetes.client.openapi.models.V1IngressServiceBackend;
import io.kubernetes.client.openapi.models.V1IngressSpec;
import io.kubernetes.client.openapi.models.V1IngressStatus;
import io.kubernetes.client.openapi.models.V1LoadBalancerIngress;
import io.kubernetes.client.openapi.models.V1LoadBalancerStatus;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1ObjectReference;
import io.kubernetes.client.openapi.models.V1OwnerReference;
import io.kubernetes.client.openapi.models.V1PersistentVolume;
import io.kubernetes.client.openapi.models.V1PersistentVolumeClaim;
import io.kubernetes.client.openapi.models.V1PersistentVolumeClaimCondition;
import io.kubernetes.client.openapi.models.V1PersistentVolumeClaimSpec;
import io.kubernetes.client.openapi.models.V1PersistentVolumeClaimStatus;
import io.kubernetes.client.openapi.models.V1PersistentVolumeSpec;
import io.kubernetes.client.openapi.models.V1PersistentVolumeStatus;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodCondition;
import io.kubernetes.client.openapi.models.V1PodSpec;
import io.kubernetes.client.openapi.models.V1PodStatus;
import io.kubernetes.client.openapi.models.V1ResourceRequirements;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1ServiceBackendPort;
import io.kubernetes.client.openapi.models.V1ServicePort;
import io.kubernetes.client.openapi.models.V1ServiceSpec;
import io.kubernetes.client.openapi.models.V1ServiceStatus;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.stat.ListUpMicroAgent;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.agent.counter.task.ContainerInfo;
import valvadex.agent.counter.task.SysInfo;
import valvadex.agent.data.ContainerStat;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.Hpa;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.event.KubernetesEventListener;
import valvadex.agent.master.NodeAgentTable;
import valvadex.agent.util.ExceptionUtil;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.agent.util.ParseUtil;
import valvadex.io.DataOutputX;
import valvadex.lang.H1;
import valvadex.lang.H2;
import valvadex.lang.H3;
import valvadex.lang.H4;
import valvadex.lang.pack.KubeMasterCountPack;
import valvadex.lang.pack.KubeMasterStatPack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.IntValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LinkedList;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringSet;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

/**
 * Thread that periodically runs the counter and stat tasks and sends the cluster resource packs
 * 
 */

public class CountingExecutingManager extends Thread {
	/**
	 * Singleton holder; it is set only inside the synchronized getInstance, so at most one counter
	 * thread is created and started.
	 */
	private static CountingExecutingManager instance;

	/**
	 * Counter tasks are registered by run once configuration is ready. processCount calls them in
	 * insertion order (AgentInfo, SysInfo, ContainerInfo) on one shared pack.
	 */
	protected List<ICounterTask> tasks = new ArrayList<ICounterTask>();
	/**
	 * Stat tasks are registered by run. processStat calls them in insertion order on one
	 * KubeMasterStatPack, but only on passes where the stat interval has elapsed.
	 */
	protected List<IStatTask> stats = new ArrayList<IStatTask>();

	/**
	 * Holds the container tag and field maps of the pending pod being handled. processPending
	 * replaces it with a fresh map for each pod just before sendKubePendingContainer reads it, so
	 * it holds at most one pod's containers at a time.
	 */
	StringKeyLinkedMap<MapValue> containerLinkedKeyMap;

	/**
	 * Maps a service uid to the uids of the pods in that service's endpoints. processEndpoints
	 * refreshes it on every pass, and sendServicePodUidSetLookup flattens it into a mapping pack.
	 * The create override is the factory the map uses for a key it does not yet hold.
	 */
	StringKeyLinkedMap<StringSet> servicePodUidSetLookup = new StringKeyLinkedMap<StringSet>() {
		protected StringSet create(String serviceKey) {
			return new StringSet();
		}
	};

	/**
	 * Maps an ingress uid to the uids of the backend services it routes to. processIngress fills
	 * it and sendIngressServiceUidSetLookup sends it right afterwards in the same gated block of
	 * run.
	 */
	StringKeyLinkedMap<StringSet> ingressServiceUidSetLookup = new StringKeyLinkedMap<StringSet>() {
		protected StringSet create(String serviceKey) {
			return new StringSet();
		}
	};

	/**
	 * Creates, names and starts the thread on the first call and returns the same instance
	 * afterwards. The class lock stops two concurrent first callers from starting two loops, and
	 * the daemon flag keeps the thread from holding the JVM open.
	 */
	public static final synchronized CountingExecutingManager getInstance() {
		if (instance == null) {
			instance = new CountingExecutingManager();
			instance.setName("ValvaDex-Counter");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	private CountingExecutingManager() {
		containerLinkedKeyMap = new StringKeyLinkedMap<MapValue>();

	}

	/**
	 * Blocks until configuration is initialised, because count_interval, stat_interval and every
	 * feature flag below are read from it. Tasks are registered here rather than in the
	 * constructor, so they are only created after that point.
	 */
	public void run() {
		Configure conf = Configure.getInstance();
		conf.waitForInit();

		tasks.add(new AgentInfo());
		tasks.add(new SysInfo());
		tasks.add(new ContainerInfo());

		stats.add(new ListUpMicroAgent());
		stats.add(new AllResourcesInfo());

		// 정해진 인터벌 적용
		int interval = conf.count_interval;

		// Integer division floors to the interval. With interval 5000 and a clock of 12,345 ms,
		// 12,345 / 5000 * 5000 = 10,000. All three timers therefore start on the same boundary as
		// the per-pass time, and the "time - last >= period" checks compare aligned values.
		long last_stat = System.currentTimeMillis() / interval * interval;
		long last_servicePodMappingTable = System.currentTimeMillis() / interval * interval;
		long last_counter = System.currentTimeMillis() / interval * interval;

		for (;;) {
			// sleepx takes whole seconds, so the millisecond interval is divided by 1000. It
			// returns on a wall-clock second that is a multiple of that value, which keeps passes
			// on interval boundaries.
			sleepx(interval / 1000);

			// The same floor applied to the pass time gives every pack of one pass an identical,
			// aligned timestamp, even when processing starts a little after the boundary.
			long time = DateUtil.currentTime() / interval * interval;
			// The count pack is sent twice: to DataPackSender and to every project namespace. Each
			// send has its own catch, so a failure in the first does not block the second. The log
			// calls take a throttle value of 600.
			KubeMasterCountPack pack = processCount(time);

			try {
				DataPackSender.send(pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
			} catch (Exception e) {
				Logger.println("CountingExecutingManager105", 60 * 10, e);
			}
			try {
				ProjectNamespaceHelper.getInstance().sendAll(pack);
			} catch (Exception e) {
				Logger.println("CountingExecutingManager107", 60 * 10, e);
			}

			// The stat pack is built only when cluster_stat_enabled is on and at least
			// stat_interval ms have passed since the last one. For example, with stat_interval
			// 60000 and interval 5000 it goes out on every twelfth pass. last_stat is set before
			// the pack is built.
			if (Configure.getInstance().cluster_stat_enabled && time - last_stat >= conf.stat_interval) {
				Logger.println("sendStat");
				last_stat = time;
				KubeMasterStatPack statPack = processStat(time);
				DataPackSender.send(statPack.oid, statPack.getPackType(), DataOutputX.toBytes(statPack));
			}

			try {
				// processEndpoints runs before processService and the mapping send, so the
				// service-to-pod sets sent later in this pass come from this pass's endpoints.
				processEndpoints();
			} catch (Exception e) {
				Logger.println("CountingExecutingManager:processEndpoints", 60 * 10, e);
			}

			try {
				processStatEx(time);
			} catch (Exception e) {
				Logger.println("CountingExecutingManager:processStatEx", 60 * 10, e);
			}

			try {
				this.processStatDeployment(time);
			} catch (Exception e) {
				Logger.println("CountingExecutingManager:processStatDeployment", 60 * 10, e);
			}


			try {
				processStatEvent(time);
			} catch (Exception e) {
				Logger.println("CountingExecutingManager:processStatEvent", 60 * 10, e);
			}

			try {
				processPending(time);
			} catch (Exception e) {
				Logger.println("CountingExecutingManager:processPendingPod", 60 * 10, e);
			}

			try {
				// processService and the mapping send share one try. An exception escaping
				// processService therefore also skips the mapping send for this pass, and
				// last_servicePodMappingTable is then not advanced.
				processService(time);

				// 전송주기는 1분
				if (time - last_servicePodMappingTable >= 60000) {
					// The mapping send is gated on 60000 ms of pass time. With a 5000 ms interval
					// it runs on every twelfth pass.
					sendServicePodUidSetLookup(time);
					last_servicePodMappingTable = time;
				}
			} catch (Exception e) {
				Logger.println("CountingExecutingManager:processService", 60 * 10, e);
			}

			try {
				processPersistentVolumeClaim(time);

			} catch (Exception e) {
				Logger.println("CountingExecutingManager:processPersistentVolumeClaim", 60 * 10, e);
			}

			// 수집주기는 30초
			if (time - last_counter >= 30000) {
				try {
					processIngress(time);
					sendIngressServiceUidSetLookup(time);
				} catch (Exception e) {
					Logger.println("CountingExecutingManager:processIngress", 60 * 10, e);
				}

				try {
					processPersistentVolume(time);
				} catch (Exception e) {
					Logger.println("CountingExecutingManager:processPersistentVolume", 60 * 10, e);
				}

				last_counter = time;
			}

			// The ping runs last on every pass, outside any catch, after all collectors have had
			// their turn.
			processOidPing(time);
		}
	}

	/**
	 * For each endpoints object, collects the uids of the pods listed as ready or not ready. It
	 * stores that set under the uid of the service with the same namespace and name, replacing the
	 * previous set. Endpoints without subsets or metadata are skipped, which leaves any earlier
	 * set for that service untouched. Endpoints with no matching cached service store nothing.
	 */
	private void processEndpoints() {
		StringKeyLinkedMap<V1Endpoints> allEndpoints = KubernetesAPIHelper.getInstance().getAllEndpoints();
		StringKeyLinkedMap<V1Service> allService = KubernetesAPIHelper.getInstance().getAllService();
		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<V1Endpoints>> endpointsEntries = allEndpoints.entries();

		while (endpointsEntries.hasMoreElements()) {
			StringKeyLinkedMap.StringKeyLinkedEntry<V1Endpoints> entry = endpointsEntries.nextElement();
			V1Endpoints endpoints = entry.getValue();

			if (endpoints.getSubsets() == null || endpoints.getMetadata() == null) {
				continue;
			}

			// A new set is built for each endpoints object, so a pod that has left the endpoints
			// is absent from the set stored on this pass.
			StringSet podUidSet = new StringSet();
			String endpointsNamespace = endpoints.getMetadata().getNamespace();
			String endpointsName = endpoints.getMetadata().getName();

			for (V1EndpointSubset subset : endpoints.getSubsets()) {
				// Not-ready addresses are included, so a service's pod set also covers pods that
				// are failing readiness and not receiving traffic.
				if (subset.getNotReadyAddresses() != null) {
					for (V1EndpointAddress address : subset.getNotReadyAddresses()) {
						V1ObjectReference targetRef = address.getTargetRef();
						if (targetRef == null) {
							continue;
						}

						String targetKind = targetRef.getKind();
						String targetName = targetRef.getName();
						String targetUid = targetRef.getUid();

						// An address counts only when it targets a pod and that target has a name
						// and a non-empty uid. Targets of other kinds, or with missing parts, are
						// only logged, and only in debug mode.
						if (targetKind != null && targetKind.equalsIgnoreCase("pod") && targetName != null
								&& targetUid != null && !targetUid.isEmpty()) {
							podUidSet.put(targetUid);
						} else if (Configure.getInstance().debug) {
							Logger.println("weirdSubsets-getNotReadyAddresses", "endpointsName=" + endpointsName
									+ "//targetKind=" + targetKind + "//targetName=" + targetName);
						}
					}
				}

				// Ready addresses go through the same target check as the not-ready ones, so both
				// branches put uids into the same set.
				if (subset.getAddresses() != null) {
					for (V1EndpointAddress address : subset.getAddresses()) {
						V1ObjectReference targetRef = address.getTargetRef();
						if (targetRef == null) {
							continue;
						}

						String targetKind = targetRef.getKind();
						String targetName = targetRef.getName();
						String targetUid = targetRef.getUid();

						if (targetKind != null && targetKind.equalsIgnoreCase("pod") && targetName != null
								&& targetUid != null && !targetUid.isEmpty()) {
							podUidSet.put(targetUid);
						} else if (Configure.getInstance().debug) {
							Logger.println("weirdSubsets-getAddresses", "endpointsName=" + endpointsName
									+ "//targetKind=" + targetKind + "//targetName=" + targetName);
						}
					}
				}
			}

			// endpoints share namespace and name with their service
			String serviceKey = StringUtil.join("-", new String[] { endpointsNamespace, endpointsName });
			// The lookup key is namespace and name joined with "-": namespace "shop" and endpoints
			// "cart" give "shop-cart", the key used to find the service in getAllService.
			V1Service service = allService.get(serviceKey);

			if (service != null && service.getMetadata() != null) {
				String serviceUid = service.getMetadata().getUid();
				// put replaces the whole set for this service uid, so the set from the previous
				// pass is not merged with the new one.
				servicePodUidSetLookup.put(serviceUid, podUidSet);

				if (Configure.getInstance().debug) {
					Logger.println("servicePodUidSetLookup", "serviceUid=" + serviceUid + "//podUidSet=" + podUidSet);
				}
			}
		}
	}

	/**
	 * For every cached pod that KubernetesAPIHelper judges stuck in pending, builds pod tags and
	 * fields plus container entries. It then sends one kube_pending_pod pack and one
	 * kube_pending_container pack per container. Pods missing spec, metadata or status are
	 * skipped. An exception from populatePodDetails leaves this method, and run logs it, so the
	 * remaining pods wait for the next pass.
	 */
	private void processPending(long time) {
		StringKeyLinkedMap<V1Pod> allPod = KubernetesAPIHelper.getInstance().getAllPod();
		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<V1Pod>> podEntries = allPod.entries();

		while (podEntries.hasMoreElements()) {
			// A fresh map is built for each pod, even one that is skipped next. Its create
			// override gives intern a new MapValue the first time a container name is seen.
			StringKeyLinkedMap<MapValue> containerLinkedKeyMapThisTime = new StringKeyLinkedMap<MapValue>() {
				protected MapValue create(String containerName) {
					return new MapValue();
				}
			};
			StringKeyLinkedMap.StringKeyLinkedEntry<V1Pod> podStringKeyLinkedEntry = podEntries.nextElement();
			V1Pod v1Pod = podStringKeyLinkedEntry.getValue();

			V1ObjectMeta podObjectMeta = v1Pod.getMetadata();
			V1PodStatus podStatus = v1Pod.getStatus();
			V1PodSpec podSpec = v1Pod.getSpec();

			MapValue tagsPod = new MapValue();
			MapValue fieldsPod = new MapValue();

			if (podSpec == null || podObjectMeta == null || podStatus == null) {
				continue;
			}

			if (KubernetesAPIHelper.checkIsPodStuckInPending(v1Pod) == false) {
				continue;
			}

			// Pod details must be filled first, because processContainers reads podName, podUid
			// and namespace back out of tagsPod to tag every container.
			populatePodDetails(podObjectMeta, podStatus, podSpec, tagsPod, fieldsPod);
			processContainers(podSpec.getContainers(), podStatus.getContainerStatuses(), containerLinkedKeyMapThisTime,
					tagsPod, fieldsPod);

			// The shared field must be assigned before sendKubePendingContainer runs, because that
			// method reads containerLinkedKeyMap instead of taking the map as an argument.
			containerLinkedKeyMap = containerLinkedKeyMapThisTime;

			sendKubePendingPod(podObjectMeta.getNamespace(), time, tagsPod, fieldsPod);
			sendKubePendingContainer(time);
		}
	}

	/**
	 * Fills tagsPod with identity, QoS class, owner names and parent workload names, and fills
	 * fieldsPod with the pod conditions. The creation timestamp must be present. Epoch seconds
	 * times 1000 drops any sub-second part, so a timestamp at 42.7 seconds gives 42000.
	 */
	private void populatePodDetails(V1ObjectMeta podObjectMeta, V1PodStatus podStatus, V1PodSpec podSpec,
			MapValue tagsPod, MapValue fieldsPod) {
		String name = podObjectMeta.getName();
		String uid = podObjectMeta.getUid();
		String namespace = podObjectMeta.getNamespace();
		String qosClass = podStatus.getQosClass();
		long creationTimeMillis = podObjectMeta.getCreationTimestamp().toEpochSecond() * 1000L;

		tagsPod.put("podName", name);
		tagsPod.put("podUid", uid);
		tagsPod.put("namespace", namespace);
		tagsPod.put("qosClass", qosClass);
		tagsPod.put("creationTimeMillis", creationTimeMillis);

		List<V1OwnerReference> podOwnerReference = podObjectMeta.getOwnerReferences();
		String replicasetName = null;

		// Each owner reference writes its own tag. If there are two ReplicaSet owners, the later
		// one overwrites replicasetName and replicasetHash.
		if (podOwnerReference != null) {
			for (V1OwnerReference v1OwnerReference : podOwnerReference) {
				String ownerKind = v1OwnerReference.getKind();

				// A ReplicaSet owner gives the name and its hash. For any other kind, the owner's
				// name is stored under its kind, for example "Job".
				if (ownerKind.equalsIgnoreCase("ReplicaSet")) {
					replicasetName = v1OwnerReference.getName();
					int replicasetHash = HashUtil.hash(replicasetName);

					tagsPod.put("replicasetName", replicasetName);
					tagsPod.put("replicasetHash", replicasetHash);
				} else {
					tagsPod.put(ownerKind, v1OwnerReference.getName());
				}
			}
		}

		try {
			// Looks up the parent of the pod's ReplicaSet; a pod without one passes a null name.
			// The callback stores the parent name under both first-letter forms of its kind: kind
			// "Deployment" gives tags "deployment" and "Deployment". Checked exceptions are
			// rethrown unchecked, which ends processPending for this pass.
			KubernetesAPIHelper.getInstance().getParentByReplicaset(namespace, replicasetName,
					new H2<String, String>() {
						public void process(String replicasetParentKind, String replicasetParentName) throws Exception {
							tagsPod.put(StringUtil.lowerFirst(replicasetParentKind), replicasetParentName);
							tagsPod.put(StringUtil.upperFirst(replicasetParentKind), replicasetParentName);
						}
					});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		if (podStatus.getConditions() != null) {
			for (V1PodCondition podCondition : podStatus.getConditions()) {
				String conditionType = podCondition.getType();
				String conditionStatus = podCondition.getStatus();
				String conditionReason = podCondition.getReason();
				String conditionMessage = podCondition.getMessage();

				// Field keys are built from the condition type. Type "PodScheduled" yields
				// ConditionPodScheduledStatus and ConditionPodScheduledReason. The reason is
				// stored even when null, while the message key is added only for a non-null
				// message.
				String conditionStatusKey = "Condition" + conditionType + "Status";
				fieldsPod.put(conditionStatusKey, conditionStatus);

				String conditionReasonKey = "Condition" + conditionType + "Reason";
				fieldsPod.put(conditionReasonKey, conditionReason);

				if (conditionMessage != null) {
					String conditionMessageKey = "Condition" + conditionType + "Message";
					fieldsPod.put(conditionMessageKey, conditionMessage);
				}
			}
		}
	}

	/**
	 * Works in two passes. The first, over the spec containers, builds per-name tags and fields
	 * plus pod-level name lists and GPU totals. The second, over the statuses, adds container id,
	 * state and started flag to the entries made in the first pass. It relies on every status name
	 * having been stored with "tags" and "fields" by the first pass.
	 */
	private void processContainers(List<V1Container> containerList, List<V1ContainerStatus> containerStatusList,
			StringKeyLinkedMap<MapValue> containerLinkedKeyMapThisTime, MapValue tagsPod, MapValue fieldsPod) {
		StringBuilder containerNames = null;
		String podName = tagsPod.getText("podName");
		String podUid = tagsPod.getText("podUid");
		String namespace = tagsPod.getText("namespace");
		ListValue containerNameList = new ListValue();

		long gpuRequestCount = 0;
		LinkedHashMap<String, Long> gpuRequestByType = new LinkedHashMap<>();

		for (V1Container container : containerList) {

			String containerName = container.getName();
			containerNameList.add(containerName);

			// intern returns the entry for this container name, creating it through the map's
			// factory when it is new. The status loop below finds the same object by name.
			MapValue containerInfo = containerLinkedKeyMapThisTime.intern(containerName);
			MapValue containerInfoTags = new MapValue();
			MapValue containerInfoFields = new MapValue();

			List<V1ContainerPort> containerPorts = container.getPorts();

			// The three port lists stay the same length because each port adds exactly one entry
			// to each, using "" when a value is missing. Index i in all three then describes the
			// same port: port 80 named "http" and port 9090 unnamed give [80, 9090] and ["http",
			// ""].
			if (containerPorts != null) {
				ListValue containerPortList = new ListValue();
				ListValue containerPortNameList = new ListValue();
				ListValue containerPortProtocolList = new ListValue();
				for (V1ContainerPort v1ContainerPort : containerPorts) {

					Integer containerPort = v1ContainerPort.getContainerPort();
					if (containerPort != null) {
						containerPortList.add(containerPort);
					} else {
						containerPortList.add("");
					}

					String containerPortName = v1ContainerPort.getName();
					if (containerPortName != null) {
						containerPortNameList.add(containerPortName);
					} else {
						containerPortNameList.add("");
					}

					String containerPortProtocol = v1ContainerPort.getProtocol();
					if (containerPortProtocol != null) {
						containerPortProtocolList.add(containerPortProtocol);
					} else {
						containerPortProtocolList.add("");
					}
				}

				containerInfoFields.put("container_ports", containerPortList);
				containerInfoFields.put("container_port_names", containerPortNameList);
				containerInfoFields.put("container_port_protocols", containerPortProtocolList);
			}

			V1ResourceRequirements resources = container.getResources();

			containerInfoTags.put("name", containerName);
			containerInfoTags.put("podName", podName);
			containerInfoTags.put("podUid", podUid);
			containerInfoTags.put("namespace", namespace);

			if (resources != null) {
				if (resources.getLimits() != null) {
					Map<String, Quantity> limits = resources.getLimits();

					// A limit or request is recorded only when its number is positive, and it is
					// kept in the Quantity's suffixed text, so a 500m cpu value stays "500m". Zero
					// or absent values add no field.
					if (limits.containsKey("cpu")) {
						if (limits.get("cpu").getNumber().floatValue() > 0) {
							containerInfoFields.put("cpu_limit", limits.get("cpu").toSuffixedString());
						}
					}

					if (limits.containsKey("memory")) {
						if (limits.get("memory").getNumber().floatValue() > 0) {
							containerInfoFields.put("memory_limit", limits.get("memory").toSuffixedString());
						}
					}
				}

				if (resources.getRequests() != null) {
					Map<String, Quantity> requests = resources.getRequests();

					if (requests.containsKey("cpu")) {
						if (requests.get("cpu").getNumber().floatValue() > 0) {
							containerInfoFields.put("cpu_request", requests.get("cpu").toSuffixedString());
						}
					}

					if (requests.containsKey("memory")) {
						if (requests.get("memory").getNumber().floatValue() > 0) {
							containerInfoFields.put("memory_request", requests.get("memory").toSuffixedString());
						}
					}

					// GPU requests: nvidia.com/gpu and nvidia.com/mig-* resources
					for (String resKey : requests.keySet()) {
						// GPU requests are summed per resource key across all containers of the
						// pod. Only nvidia.com/gpu feeds the whole-GPU count. Containers asking
						// for gpu 1, and for gpu 2 plus nvidia.com/mig-1g.5gb 1, give count 3,
						// types [nvidia.com/gpu, nvidia.com/mig-1g.5gb] and counts [3, 1].
						// longValue drops any fractional part.
						if (resKey.equals("nvidia.com/gpu") || resKey.startsWith("nvidia.com/mig-")) {
							long v = requests.get(resKey).getNumber().longValue();
							Long prev = gpuRequestByType.get(resKey);
							// A null previous value means this key is seen for the first time in
							// the pod, so it starts from 0.
							gpuRequestByType.put(resKey, (prev == null ? 0L : prev) + v);

							if (resKey.equals("nvidia.com/gpu")) {
								gpuRequestCount += v;
							}
						}
					}
				}
			}

			// A null builder marks the first name. Later names are appended after ", ", giving for
			// example "app, sidecar".
			if (containerNames == null) {
				containerNames = new StringBuilder(containerName);
			} else {
				containerNames.append(", ").append(containerName);
			}

			containerInfo.put("tags", containerInfoTags);
			containerInfo.put("fields", containerInfoFields);
		}

		if (containerNames != null && containerNames.length() > 0) {
			tagsPod.put("containerNames", containerNames.toString());
			fieldsPod.put("containerNameList", containerNameList);
		}

		// Aggregate GPU requests to pod level
		if (gpuRequestCount > 0) {
			// A zero total adds no field, so a pod that requests only MIG slices has
			// gpu_request_types but no gpu_request_count.
			fieldsPod.put("gpu_request_count", gpuRequestCount);
		}

		// The LinkedHashMap keeps keys in first-seen order, so gpu_request_types[i] and
		// gpu_request_counts[i] always describe the same resource.
		if (!gpuRequestByType.isEmpty()) {
			ListValue gpuRequestTypes = new ListValue();
			ListValue gpuRequestCounts = new ListValue();
			for (String resKey : gpuRequestByType.keySet()) {
				gpuRequestTypes.add(resKey);
				gpuRequestCounts.add(gpuRequestByType.get(resKey));
			}
			fieldsPod.put("gpu_request_types", gpuRequestTypes);
			fieldsPod.put("gpu_request_counts", gpuRequestCounts);
		}

		if (containerStatusList != null && !containerStatusList.isEmpty()) {
			StringBuilder containerIds = null;
			for (V1ContainerStatus containerStatus : containerStatusList) {
				String containerId = "";

				if (containerStatus.getContainerID() != null) {
					String[] tokens = StringUtil.split(containerStatus.getContainerID(), "://");
					if (tokens.length == 2) {
						containerId = tokens[1];
					}
				}

				String containerName = containerStatus.getName();
				MapValue containerInfo = containerLinkedKeyMapThisTime.intern(containerName);
				MapValue tags = (MapValue) containerInfo.get("tags");
				MapValue fields = (MapValue) containerInfo.get("fields");

				tags.put("containerId", containerId);

				V1ContainerState containerState = containerStatus.getState();

				if (containerState != null) {
					V1ContainerStateWaiting waiting = containerState.getWaiting();
					V1ContainerStateTerminated terminated = containerState.getTerminated();
					V1ContainerStateRunning running = containerState.getRunning();

					// Only one state is recorded, checked in the order waiting, terminated,
					// running. Running counts only when startedAt is set; otherwise no state field
					// is written.
					if (waiting != null) {
						fields.put("state", "waiting");
						fields.put("reason", waiting.getReason());
						fields.put("message", waiting.getMessage());
					} else if (terminated != null) {
						fields.put("state", "terminated");
						fields.put("reason", terminated.getReason());
						fields.put("message", terminated.getMessage());
					} else {
						if (running != null) {
							if (running.getStartedAt() != null) {
								fields.put("state", "running");
								fields.put("startedAtMillis", running.getStartedAt().toEpochSecond() * 1000L);
							}
						}
					}
				}

				Boolean containerIsStarted = containerStatus.getStarted();
				if (containerIsStarted != null) {
					fields.put("started", containerIsStarted.toString());
				}

				// An empty id is still tagged on the container as "", but it is left out of the
				// pod's comma-joined containerIds.
				if (containerId.isEmpty()) {
					continue;
				}

				if (containerIds == null) {
					containerIds = new StringBuilder(containerId);
				} else {
					containerIds.append(", ").append(containerId);
				}
			}
			if (containerIds != null && containerIds.length() > 0) {
				tagsPod.put("containerIds", containerIds.toString());
			}
		}
	}

	private MapValue findVolumeByName(ListValue volumeDetails, String volumeName) {
		for (int i = 0; i < volumeDetails.size(); i++) {
			MapValue volume = (MapValue) volumeDetails.get(i);
			if (volume.getText("name").equals(volumeName)) {
				return volume;
			}
		}
		return null;
	}

	/**
	 * Copies every tag into the pack's tags and every field into its values, stamps the project
	 * code, oid and pass time, and sends the pack only to the pod's namespace.
	 */
	private void sendKubePendingPod(String namespace, long time, MapValue tagsPod, MapValue fieldsPod) {
		TagCountPack pack = new TagCountPack();
		SecurityMaster secu = SecurityMaster.getInstance();

		for (String key : tagsPod.keyArray()) {
			pack.putTag(key, tagsPod.get(key));
		}

		for (String key : fieldsPod.keyArray()) {
			pack.put(key, fieldsPod.get(key));
		}

		pack.pcode = secu.PCODE;
		pack.oid = secu.OID;
		pack.time = time;
		pack.category = "kube_pending_pod";

		ProjectNamespaceHelper.getInstance().send(namespace, pack);
	}

	/**
	 * Sends one kube_pending_container pack per container entry of the current pod in
	 * containerLinkedKeyMap. The namespace tag set in processContainers chooses the target
	 * namespace, so an entry without it would fail at toString.
	 */
	private void sendKubePendingContainer(long time) {
		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<MapValue>> entries = containerLinkedKeyMap.entries();

		while (entries.hasMoreElements()) {
			TagCountPack pack = new TagCountPack();
			StringKeyLinkedMap.StringKeyLinkedEntry<MapValue> containerLinkedKeyMapEntry = entries.nextElement();
			MapValue containerInfo = containerLinkedKeyMapEntry.getValue();

			MapValue tags = (MapValue) containerInfo.get("tags");
			MapValue fields = (MapValue) containerInfo.get("fields");

			for (String tag : tags.keyArray()) {
				pack.putTag(tag, tags.get(tag));
			}

			for (String field : fields.keyArray()) {
				pack.put(field, fields.get(field));
			}

			SecurityMaster secu = SecurityMaster.getInstance();
			pack.pcode = secu.PCODE;
			pack.oid = secu.OID;
			pack.time = time;
			pack.category = "kube_pending_container";

			Value ns = pack.tags.get("namespace");
			ProjectNamespaceHelper.getInstance().send(ns.toString(), pack);
		}
	}

	/**
	 * Flattens the map into two index-aligned lists: serviceUid[i] is a service and podUid[i] is
	 * the list of its pod uids. For example, s1 with pods p1 and p2 plus s2 with none give [s1,
	 * s2] and [[p1, p2], []]. The pack carries no tags and goes to DataPackSender and to every
	 * project namespace.
	 */
	private void sendServicePodUidSetLookup(long time) {
		SecurityMaster secu = SecurityMaster.getInstance();
		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<StringSet>> entries = servicePodUidSetLookup.entries();

		ListValue listValueService = new ListValue();
		ListValue listValuePod = new ListValue();

		while (entries.hasMoreElements()) {
			StringKeyLinkedMap.StringKeyLinkedEntry<StringSet> entry = entries.nextElement();
			listValueService.add(entry.getKey());

			ListValue podsList = new ListValue();
			for (String podUid : entry.getValue().toArray()) {
				podsList.add(podUid);
			}

			listValuePod.add(podsList);
		}

		TagCountPack pack = new TagCountPack();
		pack.put("serviceUid", listValueService);
		pack.put("podUid", listValuePod);

		if (Configure.getInstance().debug) {
			Logger.println("sendServicePodUidSetLookup", "service=" + listValueService.toString());
			Logger.println("sendServicePodUidSetLookup", "pod=" + listValuePod.toString());
		}

		pack.pcode = secu.PCODE;
		pack.oid = secu.OID;
		pack.time = time;
		pack.category = "kube_service_pod_mapping";

		DataPackSender.send(pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
		ProjectNamespaceHelper.getInstance().sendAll(pack);
	}

	/**
	 * Sends one kube_service pack per cached service that has metadata and spec, addressed to the
	 * service's namespace. Each service is handled in its own try, so a failure such as a missing
	 * creation timestamp is logged and the loop moves on to the next service.
	 */
	private void processService(long time) {
		StringKeyLinkedMap<V1Service> allService = KubernetesAPIHelper.getInstance().getAllService();

		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<V1Service>> serviceEntries = allService.entries();

		while (serviceEntries.hasMoreElements()) {
			try {
				TagCountPack pack = new TagCountPack();
				SecurityMaster secu = SecurityMaster.getInstance();
				StringKeyLinkedMap.StringKeyLinkedEntry<V1Service> serviceStringKeyLinkedEntry = serviceEntries
						.nextElement();
				V1Service v1Service = serviceStringKeyLinkedEntry.getValue();

				V1ObjectMeta serviceObjectMeta = v1Service.getMetadata();
				V1ServiceSpec serviceSpec = v1Service.getSpec();
				V1ServiceStatus serviceStatus = v1Service.getStatus();

				if (serviceObjectMeta == null || serviceSpec == null) {
					continue;
				}

				String name = serviceObjectMeta.getName();
				String namespace = serviceObjectMeta.getNamespace();
				String serviceUid = serviceObjectMeta.getUid();
				long creationTimeMillis = serviceObjectMeta.getCreationTimestamp().toEpochSecond() * 1000L;

				pack.putTag("serviceName", name);
				pack.putTag("namespace", namespace);
				pack.putTag("creationTimeMillis", creationTimeMillis);
				pack.putTag("serviceUid", serviceUid);

				String clusterIp = serviceSpec.getClusterIP();
				String serviceType = serviceSpec.getType();

				// External name and load balancer hostnames share the externalIP key. A later put
				// replaces an earlier one, so when load balancer entries exist the last entry's
				// hostname wins over externalName, even if that hostname is null.
				if (serviceSpec.getExternalName() != null) {
					String externalName = serviceSpec.getExternalName();
					pack.put("externalIP", externalName);

					if (Configure.getInstance().debug) {
						Logger.println("externalName=" + externalName);
					}
				}

				// Port lists are filled only when the type is set, and they receive only non-null
				// values, so unlike the container port lists they can differ in length. A port
				// without a name adds to servicePort but not to portName, which shifts later names
				// against their ports.
				if (serviceType != null && serviceSpec.getPorts() != null && !serviceSpec.getPorts().isEmpty()) {
					ListValue portNameList = new ListValue();
					ListValue nodePortList = new ListValue();
					ListValue targetPortList = new ListValue();
					ListValue servicePortList = new ListValue();

					for (V1ServicePort port : serviceSpec.getPorts()) {
						if (port.getName() != null) {
							String portName = port.getName();
							portNameList.add(portName);
						}

						if (port.getNodePort() != null) {
							String nodePort = port.getNodePort().toString();
							nodePortList.add(nodePort);
						}

						if (port.getTargetPort() != null) {
							String targetPort = port.getTargetPort().toString();
							targetPortList.add(targetPort);
						}

						if (port.getPort() != null) {
							String servicePort = port.getPort().toString();
							servicePortList.add(servicePort);
						}
					}

					if (!portNameList.isEmpty()) {
						pack.put("portName", portNameList);
					}

					if (!nodePortList.isEmpty()) {
						pack.put("nodePort", nodePortList);
					}

					if (!targetPortList.isEmpty()) {
						pack.put("targetPort", targetPortList);
					}

					if (!servicePortList.isEmpty()) {
						pack.put("servicePort", servicePortList);
					}
				}

				if (serviceStatus != null) {
					if (serviceStatus.getLoadBalancer() != null) {
						if (serviceStatus.getLoadBalancer().getIngress() != null) {
							serviceStatus.getLoadBalancer().getIngress().forEach(ingress -> {
								if (Configure.getInstance().debug) {
									Logger.println("externalIP=" + ingress.getHostname());
								}

								pack.put("externalIP", ingress.getHostname());
							});
						}
					}
				}

				pack.putTag("clusterIP", clusterIp);
				pack.putTag("serviceType", serviceType);

				Map<String, String> selector = serviceSpec.getSelector();
				if (selector != null) {
					StringBuilder serviceSelectors = null;
					for (Map.Entry<String, String> selectorEntry : selector.entrySet()) {
						String selectorEntryKey = selectorEntry.getKey();
						String selectorEntryValue = selectorEntry.getValue();
						// Selector pairs are written as key=value and joined with ", " in the
						// map's iteration order: {app=web, tier=front} gives "app=web,
						// tier=front".
						String selectorToString = selectorEntryKey + '=' + selectorEntryValue;

						if (serviceSelectors == null)
							serviceSelectors = new StringBuilder(selectorToString);
						else
							serviceSelectors.append(", ").append(selectorToString);
					}

					if (serviceSelectors != null && serviceSelectors.length() > 0) {
						pack.putTag("selector", serviceSelectors.toString());
					}
				}

				pack.pcode = secu.PCODE;
				pack.oid = secu.OID;
				pack.time = time;
				pack.category = "kube_service";

				ProjectNamespaceHelper.getInstance().send(namespace, pack);
			} catch (Exception e) {
				Logger.red(e.getMessage());
			}
		}
	}

	/**
	 * Builds one kube_ingress pack per cached ingress and records the uids of the backend services
	 * it routes to in ingressServiceUidSetLookup. run calls it only on the 30-second gate. It
	 * returns without sending anything when no service map is available, since backend uids are
	 * resolved through that map.
	 */
	private void processIngress(long time) {
		if (Configure.getInstance().debug) {
			Logger.println("START-processIngress");
		}

		StringKeyLinkedMap<V1Ingress> allIngress = KubernetesAPIHelper.getInstance().getAllIngress();
		StringKeyLinkedMap<V1Service> allService = KubernetesAPIHelper.getInstance().getAllService();

		if (allService == null) {
			return;
		}

		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<V1Ingress>> ingressEntries = allIngress.entries();

		while (ingressEntries.hasMoreElements()) {
			try {
				TagCountPack pack = new TagCountPack();
				StringKeyLinkedMap.StringKeyLinkedEntry<V1Ingress> ingressEntry = ingressEntries.nextElement();
				// The key of the ingress map entry is used as the ingress uid both in the pack
				// tags and in the lookup map.
				String ingressUid = ingressEntry.getKey();
				V1Ingress v1Ingress = ingressEntry.getValue();
				V1IngressSpec ingressSpec = v1Ingress.getSpec();
				V1IngressStatus ingressStatus = v1Ingress.getStatus();
				V1ObjectMeta ingressMeta = v1Ingress.getMetadata();
				StringBuilder logMessage = new StringBuilder();
				logMessage.append("Ingress: ").append(ingressUid).append(" - ");

				if (ingressMeta == null) {
					logMessage.append("Metadata: null;");
					continue;
				}

				String ingressName = ingressMeta.getName();
				String ingressNamespace = ingressMeta.getNamespace();
				// Unlike services and pods, a missing creation time is tolerated here; the
				// creationTimeMillis tag is added only when it is present.
				Long creationTimeMillis = ingressMeta.getCreationTimestamp() != null
						? ingressMeta.getCreationTimestamp().toEpochSecond() * 1000L
						: null;

				pack.putTag("ingressUid", ingressUid);
				pack.putTag("ingressName", ingressName);
				pack.putTag("ingressNamespace", ingressNamespace);

				if (ingressSpec != null) {
					String ingressClassName = ingressSpec.getIngressClassName();
					pack.putTag("ingressClassName", ingressClassName);
				}

				if (ingressStatus != null) {
					V1LoadBalancerStatus ingressStatusLoadBalancer = ingressStatus.getLoadBalancer();
					if (ingressStatusLoadBalancer != null) {
						if (ingressStatusLoadBalancer.getIngress() != null) {
							ListValue ingressStatusLoadBalancerIngressIpList = new ListValue();

							for (V1LoadBalancerIngress ingressStatusLoadBalancerIngress : ingressStatusLoadBalancer
									.getIngress()) {
								String ingressStatusLoadBalancerIngressIp = ingressStatusLoadBalancerIngress.getIp();

								if (ingressStatusLoadBalancerIngressIp == null) {
									continue;
								}

								ingressStatusLoadBalancerIngressIpList.add(ingressStatusLoadBalancerIngressIp);
							}

							if (!ingressStatusLoadBalancerIngressIpList.isEmpty()) {
								pack.putTag("ingressLoadBalancerIps", ingressStatusLoadBalancerIngressIpList);
							}
						}
					}
				}

				if (creationTimeMillis != null) {
					pack.putTag("creationTimeMillis", creationTimeMillis);
				}

				logMessage.append("Name: ").append(ingressName).append(", Namespace: ").append(ingressNamespace)
						.append(", CreationTimeMillis: ").append(creationTimeMillis).append("; ");

				// The host list gets one entry per rule, with "*" for a null host. The path,
				// pathType, backend name, port and uid lists get one inner list per rule that has
				// http, with one entry per path. A rule without http adds a host but no inner
				// lists, so host i lines up with outer index i only when every rule has http.
				StringSet serviceUidSet = new StringSet();

				ListValue ingressRuleHostList = new ListValue();
				ListValue ingressRulePathTwoDimensionList = new ListValue();
				ListValue ingressRulePathTypeTwoDimensionList = new ListValue();
				ListValue ingressBackendServiceNameTwoDimensionList = new ListValue();
				ListValue ingressBackendServicePortTwoDimensionList = new ListValue();
				ListValue ingressBackendServiceUidTwoDimensionList = new ListValue();
				try {
					if (ingressSpec == null) {
						logMessage.append("Spec: null;");
					} else {
						List<V1IngressRule> ingressRules = ingressSpec.getRules();
						if (ingressRules == null) {
							logMessage.append("Rules: null;");
						} else {
							ingressRules.forEach((rule) -> {
								String ruleHost = rule.getHost();
								logMessage.append("Host: ").append(ruleHost).append("; ");
								if (ruleHost != null) {
									ingressRuleHostList.add(ruleHost);
								} else {
									ingressRuleHostList.add("*");
								}

								V1HTTPIngressRuleValue ruleHttp = rule.getHttp();

								if (ruleHttp == null) {
									logMessage.append("HTTP Ingress Rule: null;");
								} else {
									ListValue ingressRulePathOneDimensionList = new ListValue();
									ListValue ingressRulePathTypeOneDimensionList = new ListValue();
									ListValue ingressBackendServiceNameOneDimensionList = new ListValue();
									ListValue ingressBackendServicePortOneDimensionList = new ListValue();
									ListValue ingressBackendServiceUidOneDimensionList = new ListValue();

									ruleHttp.getPaths().forEach(path -> {
										String pathValue = path.getPath();
										if (pathValue != null) {
											ingressRulePathOneDimensionList.add(pathValue);
										} else {
											ingressRulePathOneDimensionList.add("");
										}

										logMessage.append("Path: ").append(pathValue).append("; ");

										String pathTypeValue = path.getPathType();

										if (pathTypeValue != null) {
											ingressRulePathTypeOneDimensionList.add(pathTypeValue);
										} else {
											ingressRulePathTypeOneDimensionList.add("");
										}

										logMessage.append("PathType: ").append(pathTypeValue).append("; ");

										V1IngressServiceBackend backend = path.getBackend().getService();

										if (backend == null) {
											logMessage.append("Backend: null;");
										} else {
											String backendServiceName = backend.getName();
											if (backendServiceName != null) {
												ingressBackendServiceNameOneDimensionList.add(backendServiceName);
											} else {
												ingressBackendServiceNameOneDimensionList.add("");
											}

											// The backend service is resolved with the same
											// namespace-name key as processEndpoints, using the
											// ingress namespace. An unresolved service adds "" to
											// the uid list and nothing to serviceUidSet.
											String serviceKey = StringUtil.join("-",
													new String[] { ingressNamespace, backendServiceName });

											V1Service serviceDescriptionFromCache = allService.get(serviceKey);

											if (serviceDescriptionFromCache != null
													&& serviceDescriptionFromCache.getMetadata() != null) {
												V1ObjectMeta serviceMeta = serviceDescriptionFromCache.getMetadata();

												String serviceUid = serviceMeta.getUid();

												serviceUidSet.put(serviceUid);
												ingressBackendServiceUidOneDimensionList.add(serviceUid);
												logMessage.append("Backend Service Uid From Cache: ").append(serviceUid)
														.append("; ");
											} else {
												ingressBackendServiceUidOneDimensionList.add("");
												logMessage.append("Backend Service Uid From Cache: null;");
											}

											logMessage.append("Backend Service Name: ").append(backendServiceName)
													.append("; ");

											V1ServiceBackendPort servicePort = backend.getPort();

											if (servicePort == null) {
												logMessage.append("Backend Port: null;");
											} else {
												Integer backendPort = servicePort.getNumber();
												String servicePortName = servicePort.getName();

												// The port is recorded as its number in text when
												// set, else as its name, else as "". Port 8080 gives
												// "8080" and a named port "web" gives "web".
												if (backendPort != null) {
													ingressBackendServicePortOneDimensionList
															.add(backendPort.toString());
												} else {
													if (servicePortName != null) {
														ingressBackendServicePortOneDimensionList.add(servicePortName);
													} else {
														ingressBackendServicePortOneDimensionList.add("");
													}
												}

												logMessage.append("Backend Port: ")
														.append(backendPort)
														.append("; ");
											}
										}
									});

									ingressRulePathTwoDimensionList.add(ingressRulePathOneDimensionList);
									ingressRulePathTypeTwoDimensionList.add(ingressRulePathTypeOneDimensionList);
									ingressBackendServiceNameTwoDimensionList
											.add(ingressBackendServiceNameOneDimensionList);
									ingressBackendServicePortTwoDimensionList
											.add(ingressBackendServicePortOneDimensionList);
									ingressBackendServiceUidTwoDimensionList
											.add(ingressBackendServiceUidOneDimensionList);
								}
							});
						}
					}
				} catch (Exception e) {
					if (Configure.getInstance().debug) {
						Logger.println(e.getMessage());
					}
				}

				// put replaces the previous set for this ingress uid, so the set holds only this
				// pass's backends.
				this.ingressServiceUidSetLookup.put(ingressUid, serviceUidSet);

				if (Configure.getInstance().debug) {
					Logger.println(logMessage.toString());
					Logger.println("ingressServiceUidSetLookup",
							"ingressUid=" + ingressUid + "//serviceUidSet=" + serviceUidSet);
				}

				SecurityMaster secu = SecurityMaster.getInstance();

				if (!ingressRuleHostList.isEmpty()) {
					pack.put("host", ingressRuleHostList);
				}

				if (!ingressRulePathTwoDimensionList.isEmpty()) {
					pack.put("path", ingressRulePathTwoDimensionList);
				}

				if (!ingressRulePathTypeTwoDimensionList.isEmpty()) {
					pack.put("pathType", ingressRulePathTypeTwoDimensionList);
				}

				if (!ingressBackendServiceNameTwoDimensionList.isEmpty()) {
					pack.put("backendServiceName", ingressBackendServiceNameTwoDimensionList);
				}

				if (!ingressBackendServicePortTwoDimensionList.isEmpty()) {
					pack.put("backendServicePort", ingressBackendServicePortTwoDimensionList);
				}

				if (!ingressBackendServiceUidTwoDimensionList.isEmpty()) {
					pack.put("backendServiceUid", ingressBackendServiceUidTwoDimensionList);
				}

				pack.pcode = secu.PCODE;
				pack.oid = secu.OID;
				pack.time = time;
				pack.category = "kube_ingress";

				ProjectNamespaceHelper.getInstance().send(ingressNamespace, pack);
			} catch (Exception e) {
				Logger.red(e.getMessage());
			}
		}
	}

	/**
	 * Sends one kube_pv pack per cached persistent volume, both to DataPackSender and to every
	 * project namespace, since a volume has no namespace of its own. Each volume is handled in its
	 * own try, so an error on one is logged and the next is processed.
	 */
	private void processPersistentVolume(long time) {
		StringKeyLinkedMap<V1PersistentVolume> allPersistentVolume = KubernetesAPIHelper.getInstance()
				.getAllPersistentVolume();

		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<V1PersistentVolume>> persistentVolumeEntries = allPersistentVolume
				.entries();

		while (persistentVolumeEntries.hasMoreElements()) {
			try {
				TagCountPack pack = new TagCountPack();

				SecurityMaster secu = SecurityMaster.getInstance();
				StringKeyLinkedMap.StringKeyLinkedEntry<V1PersistentVolume> persistentVolumeStringKeyLinkedEntry = persistentVolumeEntries
						.nextElement();
				V1PersistentVolume v1PersistentVolume = persistentVolumeStringKeyLinkedEntry.getValue();

				V1ObjectMeta persistentVolumeObjectMeta = v1PersistentVolume.getMetadata();
				V1PersistentVolumeSpec persistentVolumeSpec = v1PersistentVolume.getSpec();
				V1PersistentVolumeStatus persistentVolumeStatus = v1PersistentVolume.getStatus();

				if (persistentVolumeObjectMeta == null) {
					break;
				}

				String pvName = persistentVolumeObjectMeta.getName();
				String pvUid = persistentVolumeObjectMeta.getUid();

				pack.putTag("pvName", pvName);
				pack.putTag("pvUid", pvUid);

				if (persistentVolumeSpec != null) {
					// Sets pvType from the volume source and, for some sources, a path tag, before
					// the reclaim policy, mode and class tags are added.
					getPersistentVolumeType(pack, persistentVolumeSpec);

					String persistentVolumeReclaimPolicy = persistentVolumeSpec.getPersistentVolumeReclaimPolicy();
					String persistentVolumeSpecVolumeMode = persistentVolumeSpec.getVolumeMode();
					String persistentVolumeSpecStorageClassName = persistentVolumeSpec.getStorageClassName();

					pack.putTag("pvReclaimPolicy", persistentVolumeReclaimPolicy);
					pack.putTag("pvVolumeMode", persistentVolumeSpecVolumeMode);
					pack.putTag("pvStorageClassName", persistentVolumeSpecStorageClassName);

					V1ObjectReference claimRef = persistentVolumeSpec.getClaimRef();

					if (claimRef != null) {
						String claimName = claimRef.getName();
						String claimNamespace = claimRef.getNamespace();
						String claimUid = claimRef.getUid();

						pack.put("pvRefClaimName", claimName);
						pack.put("pvRefClaimNamespace", claimNamespace);
						pack.put("pvRefClaimUid", claimUid);
					}

					if (persistentVolumeSpec.getCapacity() != null) {
						Quantity capacity = persistentVolumeSpec.getCapacity().get("storage");

						if (capacity != null) {
							String capacityToString = capacity.toSuffixedString();
							// The storage capacity is kept in suffixed text and converted by
							// ParseUtil.parseEphemeralStorage. A capacity map without a storage
							// entry adds no tag.
							pack.putTag("pvCapacity", ParseUtil.parseEphemeralStorage(capacityToString));
						}
					}
				}

				if (persistentVolumeStatus != null) {
					String phase = persistentVolumeStatus.getPhase();
					String reason = persistentVolumeStatus.getReason();
					String message = persistentVolumeStatus.getMessage();

					pack.put("pvPhase", phase);
					pack.put("pvReason", reason);
					pack.put("pvMessage", message);
				}

				pack.pcode = secu.PCODE;
				pack.oid = secu.OID;
				pack.time = time;
				pack.category = "kube_pv";

				DataPackSender.send(pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
				ProjectNamespaceHelper.getInstance().sendAll(pack);
			} catch (Exception e) {
				Logger.println(e.getMessage());
			}
		}
	}

	/**
	 * Sends one kube_pvc pack per cached claim to the claim's own namespace. Each claim is handled
	 * in its own try, so a failure on one claim is logged without stopping the others.
	 */
	private void processPersistentVolumeClaim(long time) {
		StringKeyLinkedMap<V1PersistentVolumeClaim> allPersistentVolumeClaim = KubernetesAPIHelper.getInstance()
				.getAllPersistentVolumeClaim();

		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<V1PersistentVolumeClaim>> persistentVolumeClaimEntries = allPersistentVolumeClaim
				.entries();

		while (persistentVolumeClaimEntries.hasMoreElements()) {
			try {
				TagCountPack pack = new TagCountPack();

				SecurityMaster secu = SecurityMaster.getInstance();
				StringKeyLinkedMap.StringKeyLinkedEntry<V1PersistentVolumeClaim> persistentVolumeStringKeyLinkedEntry = persistentVolumeClaimEntries
						.nextElement();
				V1PersistentVolumeClaim v1PersistentVolumeClaim = persistentVolumeStringKeyLinkedEntry.getValue();

				V1ObjectMeta persistentVolumeClaimObjectMeta = v1PersistentVolumeClaim.getMetadata();
				V1PersistentVolumeClaimSpec persistentVolumeClaimSpec = v1PersistentVolumeClaim.getSpec();
				V1PersistentVolumeClaimStatus persistentVolumeClaimStatus = v1PersistentVolumeClaim.getStatus();

				if (persistentVolumeClaimObjectMeta == null) {
					break;
				}

				String pvcName = persistentVolumeClaimObjectMeta.getName();
				String pvcNamespace = persistentVolumeClaimObjectMeta.getNamespace();
				String pvcUid = persistentVolumeClaimObjectMeta.getUid();

				pack.putTag("pvcName", pvcName);
				pack.putTag("pvcNamespace", pvcNamespace);
				pack.putTag("pvcUid", pvcUid);

				if (persistentVolumeClaimSpec != null) {
					String storageClass = persistentVolumeClaimSpec.getStorageClassName();
					String volumeName = persistentVolumeClaimSpec.getVolumeName();

					pack.putTag("pvcStorageClassName", storageClass);
					pack.putTag("pvcVolumeName", volumeName);

					List<String> accessModes = persistentVolumeClaimSpec.getAccessModes();
					ListValue listValueAccessModes = new ListValue();

					if (accessModes != null && !accessModes.isEmpty()) {
						for (String accessMode : accessModes) {
							listValueAccessModes.add(accessMode);
						}

						pack.put("pvcAccessModes", listValueAccessModes);
					}

					V1ResourceRequirements persistentVolumeClaimSpecResources = persistentVolumeClaimSpec
							.getResources();

					if (persistentVolumeClaimSpecResources != null) {
						// The requested storage goes through the same
						// ParseUtil.parseEphemeralStorage conversion as a volume's capacity, so
						// pvcRequestedStorage and pvCapacity are in the same form.
						Map<String, Quantity> resources = persistentVolumeClaimSpec.getResources().getRequests();

						if (resources != null) {
							if (resources.containsKey("storage")) {
								String requestedStorage = resources.get("storage").toSuffixedString();
								pack.putTag("pvcRequestedStorage", ParseUtil.parseEphemeralStorage(requestedStorage));
							}
						}
					}
				}

				if (persistentVolumeClaimStatus != null) {
					String phase = persistentVolumeClaimStatus.getPhase();
					List<V1PersistentVolumeClaimCondition> conditions = persistentVolumeClaimStatus.getConditions();

					if (phase != null) {
						pack.put("pvcPhase", phase);
					}

					if (conditions != null) {
						// The condition type itself becomes the field key: type Resizing with
						// status True gives the field Resizing=True. Conditions missing either
						// part are skipped.
						for (V1PersistentVolumeClaimCondition condition : conditions) {
							String type = condition.getType();
							String status = condition.getStatus();

							if (type != null && status != null) {
								pack.put(type, status);
							}

						}
					}
				}

				pack.pcode = secu.PCODE;
				pack.oid = secu.OID;
				pack.time = time;
				pack.category = "kube_pvc";

				ProjectNamespaceHelper.getInstance().send(pvcNamespace, pack);
			} catch (Exception e) {
				Logger.println(e.getMessage());
			}
		}
	}

	/**
	 * For every node agent oid in NodeAgentTable, broadcasts a ParamPack with id 1 and the pass
	 * time to every project namespace. An empty table sends nothing.
	 */
	private void processOidPing(long time) {
		IntKeyLinkedMap<MapValue> oidMap = NodeAgentTable.getInstance().getAllNodes();
		for (int oid : oidMap.keyArray()) {
			ParamPack p = new ParamPack();
			p.time = time;
			p.oid = oid;
			p.id = 1;
			ProjectNamespaceHelper.getInstance().sendAll(p);
		}
	}

	/**
	 * For each namespace's event statistics map, sends one kube_event_stat pack to that namespace,
	 * with the namespace as a tag and every map entry as a value. Null or empty maps send nothing.
	 */
	private void processStatEvent(final long time) throws Exception {
		final SecurityMaster secu = SecurityMaster.getInstance();
		KubernetesEventListener.getInstance().iterateEventStats(new H2<String, MapValue>() {
			@Override
			public void process(String namespace, MapValue v) throws Exception {
				if (v == null || v.size() < 1) {
					return;
				}
				TagCountPack pack = new TagCountPack();
				pack.pcode = secu.PCODE;
				pack.oid = secu.OID;
				pack.time = time;
				pack.category = "kube_event_stat";
				pack.tags.put("namespace", namespace);
				for (String k : v.keyArray()) {
					pack.put(k, v.get(k));
				}
				ProjectNamespaceHelper.getInstance().send(namespace, pack);
			}
		});
	}

	/**
	 * Runs independent collectors, each in its own try: per-namespace pod stats and cluster pod
	 * totals (each behind its own flag), node stats, HPA stats, OOM counts and OOM events. A
	 * failure in one does not stop the others.
	 */
	private void processStatDeployment(final long time) {
		final SecurityMaster secu = SecurityMaster.getInstance();
		Configure conf = Configure.getInstance();
		if (conf.collect_pod_stat_enabled) {
			try {
				KubernetesAPIHelper.getInstance().iteratePodPerfValues(new H3<String, MapValue, MapValue>() {
					@Override
					public void process(String namespace, MapValue t, MapValue v) throws Exception {
						TagCountPack pack = new TagCountPack();
						pack.pcode = secu.PCODE;
						pack.oid = secu.OID;
						pack.time = time;
						pack.category = "kube_pod_stat";
						pack.tags.putAll(t);
						for (String k : v.keyArray()) {
							pack.put(k, v.get(k));
						}
						ProjectNamespaceHelper.getInstance().send(namespace, pack);
					}

				});
			} catch (Exception e) {
				ExceptionUtil.printStack(e);
			}
		}
		if (conf.collect_pod_stat_cluster_enabled) {
			// Every PodStat from the iteration is added into one accumulator. All of its fields
			// then go into a single pack tagged kind=cluster and sent to DataPackSender rather
			// than to namespaces. A failed iteration still sends whatever was summed before the
			// failure.
			final PodStat allPodStat = new PodStat();
			try {
				KubernetesAPIHelper.getInstance().iteratePodPerfValues(new H1<PodStat>() {
					@Override
					public void process(PodStat ps) throws Exception {
						allPodStat.add(ps);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			TagCountPack pack = new TagCountPack();
			pack.pcode = secu.PCODE;
			pack.oid = secu.OID;
			pack.time = time;
			pack.category = "kube_pod_stat";
			pack.tags.put("kind", "cluster");

			MapValue podStats = allPodStat.getFields();
			Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<Value>> podEntries = podStats.entries();
			while (podEntries.hasMoreElements()) {
				StringKeyLinkedMap.StringKeyLinkedEntry<Value> en = podEntries.nextElement();
				pack.put(en.getKey(), en.getValue());
			}

			DataPackSender.send(pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
		}

		try {
			// Uses two callbacks. The first receives node-level values and sends them to
			// DataPackSender; the second receives a node's values per namespace and sends them to
			// that namespace. Both set onode to the hash of the node name and report each tag key
			// to KubernetesEventListener.setNodeLabels.
			KubernetesAPIHelper.getInstance().iterateNodePerfValues(new H3<String, MapValue, MapValue>() {
				@Override
				public void process(String name, MapValue tags, MapValue fields) throws Exception {
					TagCountPack pack = new TagCountPack();
					pack.pcode = secu.PCODE;
					pack.oid = secu.OID;
					pack.time = time;
					pack.onode = HashUtil.hash(name);
					pack.category = "kube_node";

					pack.tags.put("onodeName", name);
					for (String k : fields.keyArray()) {
						pack.put(k, fields.get(k));
					}
					for (String k : tags.keyArray()) {
						pack.tags.put(k, tags.get(k));
						KubernetesEventListener.getInstance().setNodeLabels(name, k);
					}
					DataPackSender.send(pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
				}
			}, new H4<String, String, MapValue, MapValue>() {
				@Override
				public void process(String nodeName, String namespace, MapValue tags, MapValue fields)
						throws Exception {
					TagCountPack pack = new TagCountPack();
					pack.pcode = secu.PCODE;
					pack.oid = secu.OID;
					pack.time = time;
					pack.onode = HashUtil.hash(nodeName);
					pack.category = "kube_node";

					pack.tags.put("onodeName", nodeName);
					for (String k : fields.keyArray()) {
						pack.put(k, fields.get(k));
					}
					for (String k : tags.keyArray()) {
						pack.tags.put(k, tags.get(k));
						KubernetesEventListener.getInstance().setNodeLabels(nodeName, k);
					}
					ProjectNamespaceHelper.getInstance().send(namespace, pack);
				}
			});
		} catch (Exception e) {
			ExceptionUtil.printStack(e);
			Logger.red("ERROR=" + e.getMessage());
		}

		try {
			// hpa
			KubernetesAPIHelper.getInstance().iterateHpa(new H3<String, String, Hpa>() {
				@Override
				public void process(String ns, String name, Hpa v) throws Exception {
					// Hpa.populate fills the pack's contents, and the pack is sent to the Hpa's
					// own namespace field rather than to the ns argument.
					TagCountPack pack = new TagCountPack();
					pack.pcode = secu.PCODE;
					pack.oid = secu.OID;
					pack.time = time;
					pack.category = "kube_hpa_stat";
					v.populate(pack);
					ProjectNamespaceHelper.getInstance().send(v.namespace, pack);
				}

			});
		} catch (Exception e) {
			ExceptionUtil.printStack(e);
		}

		try {
			// Per namespace, receives an OOM count and group strings of the form
			// podUid//podName//containerName//containerId. Each group's four parts go into four
			// parallel lists joined with commas, so groups u1//p1//c1//i1 and u2//p2//c2//i2 give
			// oomPodUids "u1,u2" and oomPods "p1,p2". A group that does not split into exactly
			// four parts ends the callback, so that namespace sends no pack this pass.
			StatisticsExecutingManagerEx.getInstance().iterateOomStat(new H3<String, Long, LinkedList<String>>() {

				@Override
				public void process(String ns, Long count, LinkedList<String> oomGroups) throws Exception {
					TagCountPack pack = new TagCountPack();
					pack.pcode = secu.PCODE;
					pack.oid = secu.OID;
					pack.time = time;
					pack.category = "kube_oom_stat";
					pack.put("oom", count.longValue());

					String[] oomGroupsArray = oomGroups.toArray(new String[0]);
					LinkedList<String> podUidArray = new LinkedList<>();
					LinkedList<String> podNameArray = new LinkedList<>();
					LinkedList<String> containerNameArray = new LinkedList<>();
					LinkedList<String> containerIdArray = new LinkedList<>();

					for (String oomGroup : oomGroupsArray) {
						String parsedOomGroup[] = StringUtil.split(oomGroup, "//");

						if (parsedOomGroup.length != 4) {
							if (Configure.getInstance().debug) {
								Logger.red("weird OomGroup=" + oomGroup);
							}

							return;
						}

						String podUid = parsedOomGroup[0].trim();
						String podName = parsedOomGroup[1].trim();
						String containerName = parsedOomGroup[2].trim();
						String containerId = parsedOomGroup[3].trim();

						podUidArray.add(podUid);
						podNameArray.add(podName);
						containerNameArray.add(containerName);
						containerIdArray.add(containerId);
					}

					// Joining all four lists in the same loop order keeps position i of every
					// joined string on the same OOM group.
					pack.put("oomPodUids", StringUtil.join(",", podUidArray.toArray(new String[0])));
					pack.put("oomPods", StringUtil.join(",", podNameArray.toArray(new String[0])));
					pack.put("oomContainers", StringUtil.join(",", containerNameArray.toArray(new String[0])));
					pack.put("oomContainerIds", StringUtil.join(",", containerIdArray.toArray(new String[0])));

					ProjectNamespaceHelper.getInstance().send(ns, pack);
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Each consumed OOM event becomes one kube_oom_event pack with isOn 1, sent to its
			// namespace. The group string uses the same four-part format as the stats above; an
			// event that does not split into four parts is dropped.
			StatisticsExecutingManagerEx.getInstance().consumeOomEvent(new H2<String, String>() {

				@Override
				public void process(String ns, String oomGroup) throws Exception {
					TagCountPack pack = new TagCountPack();

					String parsedOomGroup[] = StringUtil.split(oomGroup, "//");

					if (parsedOomGroup.length != 4) {
						if (Configure.getInstance().debug) {
							Logger.red("weird OomGroup=" + oomGroup);
						}

						return;
					}

					String podUid = parsedOomGroup[0].trim();
					String podName = parsedOomGroup[1].trim();
					String containerName = parsedOomGroup[2].trim();
					String containerId = parsedOomGroup[3].trim();

					pack.pcode = secu.PCODE;
					pack.oid = secu.OID;
					pack.time = time;
					pack.category = "kube_oom_event";
					pack.tags.put("podUid", podUid);
					pack.tags.put("podname", podName);
					pack.tags.put("containerName", containerName);
					pack.tags.put("containerId", containerId);
					pack.tags.put("namespace", ns);
					pack.put("name", podName);
					pack.put("isOn", 1);

					ProjectNamespaceHelper.getInstance().send(ns, pack);
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds one cluster-wide kube_stat pack from KubernetesAPIHelper perf counters and sends it
	 * to DataPackSender. It then sends one kube_stat pack per namespace, built from containerStat,
	 * to that namespace. Exceptions propagate to run, which logs them.
	 */
	private void processStatEx(final long time) throws Exception {
		final SecurityMaster secu = SecurityMaster.getInstance();
		TagCountPack pack = new TagCountPack();
		pack.pcode = secu.PCODE;
		pack.oid = secu.OID;
		pack.time = time;
		pack.category = "kube_stat";
		pack.tags.put("name", pack.category);

		// Container..
		pack.put("running_containers", KubernetesAPIHelper.getInstance().getPerfValue("RUNNING_CONTAINERS"));
		pack.put("stopped_containers", KubernetesAPIHelper.getInstance().getPerfValue("STOPPED_CONTAINERS"));
		pack.put("waiting_containers", KubernetesAPIHelper.getInstance().getPerfValue("WAITING_CONTAINERS"));

		// Nodes
		pack.put("ready_node", KubernetesAPIHelper.getInstance().getPerfValue("READY_NODE"));
		pack.put("not_ready_node", KubernetesAPIHelper.getInstance().getPerfValue("NOT_READY_NODE"));
		pack.put("unknown_node", KubernetesAPIHelper.getInstance().getPerfValue("UNKNOWN_NODE"));

		// Pods
		pack.put("running_pod", KubernetesAPIHelper.getInstance().getPerfValue("RUNNING_POD"));
		pack.put("pending_pod", KubernetesAPIHelper.getInstance().getPerfValue("PENDING_POD"));
		pack.put("succeeded_pod", KubernetesAPIHelper.getInstance().getPerfValue("SUCCEEDED_POD"));
		pack.put("failed_pod", KubernetesAPIHelper.getInstance().getPerfValue("FAILED_POD"));
		pack.put("unknown_pod", KubernetesAPIHelper.getInstance().getPerfValue("UNKNOWN_POD"));

		// Counter
		pack.put("total_pods", KubernetesAPIHelper.getInstance().getPerfValue("TOTAL_POD_NUM"));
		pack.put("total_containers", KubernetesAPIHelper.getInstance().getPerfValue("TOTAL_CONTAINER_NUM"));
		pack.put("nodes", KubernetesAPIHelper.getInstance().getPerfValue("NODES"));

		// deploymentset
		pack.put("desired_pod", KubernetesAPIHelper.getInstance().getPerfValue("DESIRED_POD"));
		pack.put("available_pod", KubernetesAPIHelper.getInstance().getPerfValue("AVAILABLE_POD"));
		pack.put("unavailable_pod", KubernetesAPIHelper.getInstance().getPerfValue("UNAVAILABLE_POD"));

		// Request
		pack.put("total_request_cpu", KubernetesAPIHelper.getInstance().getPerfValue("TOTAL_REQUEST_CPU"));
		pack.put("total_request_memory", KubernetesAPIHelper.getInstance().getPerfValue("TOTAL_REQUEST_MEMORY"));

		// Limits
		pack.put("total_limit_cpu", KubernetesAPIHelper.getInstance().getPerfValue("TOTAL_LIMIT_CPU"));
		pack.put("total_limit_memory", KubernetesAPIHelper.getInstance().getPerfValue("TOTAL_LIMIT_MEMORY"));

		// Available
		pack.put("total_available_cpu", KubernetesAPIHelper.getInstance().getPerfValue("TOTAL_AVAILABLE_CPU"));
		pack.put("total_available_memory", KubernetesAPIHelper.getInstance().getPerfValue("TOTAL_AVAILABLE_MEMORY"));

		// Capacity
		pack.put("total_capacity_cpu", KubernetesAPIHelper.getInstance().getPerfValue("TOTAL_CAPACITY_CPU"));
		pack.put("total_capacity_memory", KubernetesAPIHelper.getInstance().getPerfValue("TOTAL_CAPACITY_MEMORY"));

		// Pod Details
		Map<String, IntValue> podReasonMap = KubernetesAPIHelper.getInstance().getPerfMap("POD_REASON");
		if (podReasonMap != null) {
			Iterator<Map.Entry<String, IntValue>> iter = podReasonMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, IntValue> en = iter.next();
				pack.put(en.getKey(), en.getValue());
			}
		}

		// Every perf value whose key starts with this prefix is copied into the pack under its
		// lowercased key.
		KubernetesAPIHelper.getInstance().searchPerfValues("ALLOCTABLE_", new H2<String, Value>() {
			public void process(String key, Value v) throws Exception {
				pack.put(key.toLowerCase(), v);
			}
		});

		DataPackSender.send(pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));

		StringKeyLinkedMap<ContainerStat> containerStat = KubernetesAPIHelper.getInstance().containerStat;
		// Walks containerStat by namespace key, turning each ContainerStat into a map whose
		// entries become the values of that namespace's pack.
		StringEnumer keys = containerStat.keys();
		while (keys.hasMoreElements()) {
			String namespace = keys.nextString();
			ContainerStat cs = containerStat.get(namespace);
			TagCountPack containerpack = new TagCountPack();
			containerpack.oid = secu.OID;
			containerpack.time = time;
			containerpack.category = "kube_stat";
			MapValue m = cs.toMapValue();
			for (String k : m.keyArray()) {
				containerpack.put(k, m.get(k));
			}
			ProjectNamespaceHelper.getInstance().send(namespace, containerpack);
		}
	}

	/**
	 * Fills one KubeMasterCountPack with the project and agent identity, then lets each counter
	 * task add to it in list order. A Throwable from one task is logged and the remaining tasks
	 * still run, so the returned pack may be only partly filled.
	 */
	private KubeMasterCountPack processCount(long time) {
		SecurityMaster secu = SecurityMaster.getInstance();
		KubeMasterCountPack pack = new KubeMasterCountPack();
		pack.pcode = secu.PCODE;
		pack.oid = secu.OID;
		pack.time = time;
		pack.agentPcode = pack.pcode;
		pack.agentOid = pack.oid;
		for (int i = 0; i < tasks.size(); i++) {
			try {
				ICounterTask task = tasks.get(i);
				task.process(pack);
			} catch (Throwable t) {
				Logger.println("KubeCount", 10, t);
			}
		}
		return pack;
	}

	/**
	 * Fills one KubeMasterStatPack by running each stat task in list order. A Throwable from a
	 * task is logged and the rest still run.
	 */
	private KubeMasterStatPack processStat(long time) {
		SecurityMaster secu = SecurityMaster.getInstance();
		KubeMasterStatPack pack = new KubeMasterStatPack();
		pack.pcode = secu.PCODE;
		pack.oid = secu.OID;
		pack.time = time;
		for (int i = 0; i < stats.size(); i++) {
			try {
				IStatTask task = stats.get(i);
				task.process(pack);
			} catch (Throwable t) {
				Logger.println("KubeStat", 10, t);
			}
		}
		return pack;
	}

	/**
	 * Waits 2 s, then polls every 200 ms until the epoch second is a multiple of interval. With
	 * interval 5, a call at second 100.5, just after the boundary-100 pass, wakes at 102.5 and
	 * returns at 105. The initial sleep stops a pass that finished within the boundary second from
	 * returning at once and running twice on the same boundary.
	 */
	static void sleepx(int interval) {
		ThreadUtil.sleep(2000);
		for (;;) {
			long now = DateUtil.currentTime() / 1000;
			// The integer round trip now / interval * interval equals now only on a multiple of
			// interval, for example 105 with interval 5.
			if (now == now / interval * interval) {
				break;
			}
			ThreadUtil.sleep(200);
		}
	}

	/**
	 * Uses the same index-aligned layout as the service-to-pod mapping: ingressUid[i] is an
	 * ingress and serviceUid[i] is the list of its backend service uids. This pack goes only to
	 * DataPackSender, not to the namespaces.
	 */
	private void sendIngressServiceUidSetLookup(long time) {
		SecurityMaster secu = SecurityMaster.getInstance();
		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<StringSet>> entries = ingressServiceUidSetLookup
				.entries();

		ListValue listValueIngress = new ListValue();
		ListValue listValueService = new ListValue();

		while (entries.hasMoreElements()) {
			StringKeyLinkedMap.StringKeyLinkedEntry<StringSet> entry = entries.nextElement();
			listValueIngress.add(entry.getKey());

			ListValue serviceList = new ListValue();
			for (String serviceUid : entry.getValue().toArray()) {
				serviceList.add(serviceUid);
			}

			listValueService.add(serviceList);
		}

		TagCountPack pack = new TagCountPack();
		pack.put("ingressUid", listValueIngress);
		pack.put("serviceUid", listValueService);

		if (Configure.getInstance().debug) {
			Logger.println("sendIngressServiceUidSetLookup", "ingress=" + listValueIngress.toString());
			Logger.println("sendIngressServiceUidSetLookup", "service=" + listValueService.toString());
		}

		pack.pcode = secu.PCODE;
		pack.oid = secu.OID;
		pack.time = time;
		pack.category = "kube_ingress_service_mapping";

		DataPackSender.send(pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
	}

	/**
	 * Sets pvType to the first volume source found in a fixed order. For nfs, local, cephfs and
	 * hostPath it also sets a path tag. A spec with several sources reports only the earliest one
	 * in the chain, and a null spec or an unlisted source gives "Unknown".
	 */
	public void getPersistentVolumeType(TagCountPack pack, V1PersistentVolumeSpec pvSpec) {
		if (pvSpec == null) {
			pack.putTag("pvType", "Unknown");
			return;
		}

		if (pvSpec.getAwsElasticBlockStore() != null) {
			pack.putTag("pvType", "awsElasticBlockStore");
		} else if (pvSpec.getNfs() != null) {
			pack.putTag("pvType", "nfs");
			pack.putTag("path", pvSpec.getNfs().getPath());
		} else if (pvSpec.getLocal() != null) {
			pack.putTag("pvType", "local");
			pack.putTag("path", pvSpec.getLocal().getPath());
		} else if (pvSpec.getGcePersistentDisk() != null) {
			pack.putTag("pvType", "gcePersistentDisk");
		} else if (pvSpec.getAzureDisk() != null) {
			pack.putTag("pvType", "azureDisk");
		} else if (pvSpec.getCsi() != null) {
			pack.putTag("pvType", "csi");
		} else if (pvSpec.getIscsi() != null) {
			pack.putTag("pvType", "iscsi");
		} else if (pvSpec.getCephfs() != null) {
			pack.putTag("pvType", "cephfs");
			pack.putTag("path", pvSpec.getCephfs().getPath());
		} else if (pvSpec.getHostPath() != null) {
			pack.putTag("pvType", "hostPath");
			pack.putTag("path", pvSpec.getHostPath().getPath());
		} else if (pvSpec.getVsphereVolume() != null) {
			pack.putTag("pvType", "vsphereVolume");
		} else {
			pack.putTag("pvType", "Unknown");
		}
	}

}
