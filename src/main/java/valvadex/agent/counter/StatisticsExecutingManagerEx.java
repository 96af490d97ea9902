/*
 * Runs a daemon thread that, on every 30-second boundary, walks the cluster's pods, nodes and
 * workload objects through KubernetesAPIHelper and builds cluster-wide, per-project, per-pod-group
 * and per-node statistics. It then hands those statistics back to KubernetesAPIHelper and
 * KubeApiProxy. Each cycle must run in order: it clears the per-namespace container label cache,
 * updateTotalCounter fills the cache while scanning pods, and endLabelCount sends one pack per
 * namespace from it. The pod scan also records OOMKilled container terminations into per-project
 * counters, a deduplication table and an event queue, which callers read through iterateOomStat
 * and consumeOomEvent. Entity name lists and the cluster version go out as tag-count packs on a
 * five-minute timer.
 */
package valvadex.agent.counter;

import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1CronJob;
import io.kubernetes.client.openapi.models.V1DaemonSet;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.kubernetes.client.openapi.models.V1Ingress;
import io.kubernetes.client.openapi.models.V1Job;
import io.kubernetes.client.openapi.models.V1Namespace;
import io.kubernetes.client.openapi.models.V1Node;
import io.kubernetes.client.openapi.models.V1NodeAddress;
import io.kubernetes.client.openapi.models.V1NodeCondition;
import io.kubernetes.client.openapi.models.V1NodeSystemInfo;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1OwnerReference;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1ReplicaSet;
import io.kubernetes.client.openapi.models.V1ReplicationController;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1StatefulSet;
import io.kubernetes.client.openapi.models.VersionInfo;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.task.KubeApiProxy;
import valvadex.agent.data.ContainerStat;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.event.SimpleCounter;
import valvadex.agent.k8s.V1PodSimple;
import valvadex.agent.util.ExceptionUtil;
import valvadex.agent.util.JobParent;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.agent.util.NodeStat;
import valvadex.agent.util.ParseUtil;
import valvadex.agent.util.ReplicaSetParent;
import valvadex.agent.util.TimeIntervalUtil;
import valvadex.io.DataOutputX;
import valvadex.lang.H1;
import valvadex.lang.H2;
import valvadex.lang.H3;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.ref.INT;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.FloatValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.TextValue;
import valvadex.util.CacheTable;
import valvadex.util.DateUtil;
import valvadex.util.LinkedList;
import valvadex.util.StringIntLinkedMap;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringKeyLinkedMap.StringKeyLinkedEntry;
import valvadex.util.StringList;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

/**
 * The singleton is itself the worker thread, so all collection state below lives on this one
 * instance and the loop in run reuses it on every cycle.
 */
public class StatisticsExecutingManagerEx extends Thread {

	/* per-namespace pod labels and annotations, keyed by container id */
	protected StringKeyLinkedMap<StringKeyLinkedMap<MapValue>> namespacedLabelCountCache = new StringKeyLinkedMap<StringKeyLinkedMap<MapValue>>() {
		@Override
		protected StringKeyLinkedMap<MapValue> create(String ns) {
			return new StringKeyLinkedMap<MapValue>() {

				@Override
				protected MapValue create(String containerid) {
					// Each new container row starts with its own id under the "container" key,
					// which endLabelCount names as the pack's main_key, so a row still identifies
					// its container when the pod had no labels or annotations.
					MapValue m = new MapValue();
					m.put(CONTAINER, containerid);
					return m;
				}
			};
		}
	};

	/**
	 * Per-project OOM counters, keyed by the parseProject result; parsePodOOM calls add() once for
	 * each newly seen termination, and iterateOomStat reads them through diff().
	 */
	private StringKeyLinkedMap<SimpleCounter> oomCounterCache = new StringKeyLinkedMap<SimpleCounter>() {
		@Override
		protected SimpleCounter create(String namespace) {
			return new SimpleCounter();
		}
	};

	/**
	 * Per-project table from OOM group name to that termination's finishedAt in epoch
	 * milliseconds, so a termination seen again on later cycles is not counted twice; each table
	 * holds at most MAX_OOM_EVENTS_PER_DAY rows, with a default keep time of OOM_EVENTS_TTL.
	 */
	private StringKeyLinkedMap<CacheTable<String, Long>> podOomCache = new StringKeyLinkedMap<CacheTable<String, Long>>() {
		@Override
		protected CacheTable<String, Long> create(String namespace) {
			CacheTable<String, Long> cachetable = new CacheTable<>();
			cachetable.setMaxRow(MAX_OOM_EVENTS_PER_DAY);
			cachetable.setDefaultKeepTime(OOM_EVENTS_TTL);
			return cachetable;
		}
	};

	/**
	 * Per-project queue of OOM group names in the order parsePodOOM found them; consumeOomEvent
	 * drains it, while iterateOomStat passes it to its handler without removing anything.
	 */
	private StringKeyLinkedMap<LinkedList<String>> podOomEvent = new StringKeyLinkedMap<LinkedList<String>>() {
		@Override
		protected LinkedList<String> create(String namespace) {
			return new LinkedList<String>();
		}
	};

	/**
	 * Private so that getInstance is the only way to build and start the thread.
	 */
	private StatisticsExecutingManagerEx() {

	}

	private static StatisticsExecutingManagerEx instance;

	/**
	 * Synchronized so that two first callers cannot build and start two threads; the first call
	 * also starts the loop, and as a daemon thread it does not keep the JVM alive.
	 */
	public final static synchronized StatisticsExecutingManagerEx getInstance() {
		if (instance == null) {
			instance = new StatisticsExecutingManagerEx();
			instance.setName("StatisticsExecutingManagerEx");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	/**
	 * Each of the three steps has its own catch, so a failure in one is logged and the others
	 * still run; endLabelCount still sends whatever labelCount gathered before a failure in
	 * updateTotalCounter. sleepx(30) then holds the loop until the next wall-clock second that is
	 * a multiple of 30.
	 */
	public void run() {

		while (true) {
			try {
				this.beginLabelCount();
			} catch (Exception e) {
				Logger.println("StatiscsExecutingManager.pre", e);
			}

			try {
				updateTotalCounter();
			} catch (Exception e) {
				Logger.println("StatiscsExecutingManager.main", e);
			}

			try {
				this.endLabelCount();
			} catch (Exception e) {
				Logger.println("StatiscsExecutingManager.post", e);
			}

			sleepx(30);
		}
	}

	/**
	 * Sends one ParamPack per namespace key in the label cache, with a data list holding one
	 * MapValue per container row. The rows are only those labelCount filled in this cycle, because
	 * beginLabelCount cleared the cache first.
	 */
	private void endLabelCount() {
		SecurityMaster secu = SecurityMaster.getInstance();
		Enumeration<StringKeyLinkedEntry<StringKeyLinkedMap<MapValue>>> nsEntries = namespacedLabelCountCache.entries();
		while (nsEntries.hasMoreElements()) {
			StringKeyLinkedEntry<StringKeyLinkedMap<MapValue>> nsEn = nsEntries.nextElement();
			String ns = nsEn.getKey();
			StringKeyLinkedMap<MapValue> labelCountCache = nsEn.getValue();
			// build a ParamPack from the label cache
			ParamPack pk = new ParamPack();
			// Pack id 501 and the main_key list naming "container" are the same for every
			// namespace; only the time, the data rows and the target namespace differ between
			// packs.
			pk.id = 501;
			pk.pcode = secu.PCODE;
			pk.oid = secu.OID;
			pk.time = DateUtil.now();
			ListValue mainKey = new ListValue();
			mainKey.add(CONTAINER);
			pk.put("main_key", mainKey);
			ListValue lv = new ListValue();
			Enumeration<StringKeyLinkedEntry<MapValue>> instEntries = labelCountCache.entries();
			while (instEntries.hasMoreElements()) {
				StringKeyLinkedEntry<MapValue> instEl = instEntries.nextElement();
				lv.add(instEl.getValue());
			}
			pk.put("data", lv);
			// The pack goes to the namespace key that labelCount used, which is the pod's metadata
			// namespace and not the parseProject result used elsewhere.
			ProjectNamespaceHelper.getInstance().send(ns, pk);
		}
	}

	private void beginLabelCount() {
		// Dropping every namespace here means containers of pods that no longer exist fall out of
		// the next endLabelCount.
		namespacedLabelCountCache.clear();
	}

	/**
	 * Builds one snapshot per call from fresh local maps: cs for the whole cluster, containerStat
	 * per project, podStat per pod group and nodeStats per node. Pods are scanned first so that
	 * node stats can be filled in afterwards and nodes seen only through pods can be dropped.
	 * Controllers then add desired pod counts and the isNew tag, and every result is handed to
	 * KubernetesAPIHelper setters and KubeApiProxy fields at the end.
	 */
	private void updateTotalCounter() throws Exception {
		final ContainerStat cs = new ContainerStat();
		final StringKeyLinkedMap<ContainerStat> containerStat = new StringKeyLinkedMap<ContainerStat>() {
			protected ContainerStat create(String key) {
				return new ContainerStat();
			}
		};
		final StringKeyLinkedMap<PodStat> podStat = new StringKeyLinkedMap<PodStat>() {
			protected PodStat create(String key) {
				return new PodStat();
			}
		};

		final StringKeyLinkedMap<NodeStat> nodeStats = new StringKeyLinkedMap<NodeStat>() {
			protected NodeStat create(String nodeName) {
				return new NodeStat();
			}
		};

		// nodename -> namespaces
		final StringKeyLinkedMap<ListValue> nodeRelevantNamespaceListMap = new StringKeyLinkedMap<ListValue>() {
			protected ListValue create(String nodeName) {
				return new ListValue();
			}
		};
		// An INT holder lets the anonymous pod handler increment a count that it could not
		// reassign as a captured local.
		final INT container_num = new INT();

		// Counts containers per image string across all pods; an image used by three containers
		// ends at 3.
		final StringIntLinkedMap imageCnt = new StringIntLinkedMap();

		// Taken once, so every pod's OOM check in this cycle compares against the same instant.
		final long now = DateUtil.now();

		// Trimmed copies of every cached pod, used for the total pod count and passed to
		// updatePodMetadata after the scan.
		final List<V1PodSimple> pods = new ArrayList<>();

		KubernetesAPIHelper.getInstance().listPodsFromCache(new H1<V1Pod>() {
			public void process(final V1Pod pod) throws Exception {
				pods.add(new V1PodSimple(pod));
				// The group stat and the project stat are both interned before any status check,
				// so a pod with no status still creates its group and project entries.
				final PodStat ps = podStat.intern(PodStat.getPodGroup(pod));
				// A pod sets its group only when collect_single_pod_enabled is on; the controller
				// handlers further down set groups from the controller objects.
				if (Configure.getInstance().collect_single_pod_enabled)
					ps.setGroup(pod);
				final ContainerStat nc = containerStat.intern(ProjectHelper.getInstance().parseProject(pod));
				// A pod with no node assigned is recorded under the node name NoSchedule in its
				// project stat.
				if (pod.getSpec() != null && pod.getSpec().getNodeName() != null)
					nc.addNode(pod.getSpec().getNodeName());
				else
					nc.addNode("NoSchedule");

				if (pod.getStatus() != null) {
					// Each phase feeds the same counter in the cluster, project and group stats; a
					// null phase or any phase other than these five is counted in none of them.
					String phase = pod.getStatus().getPhase();
					if ("Running".equals(phase)) {
						cs.running_pod++;
						nc.running_pod++;
						ps.running_pod++;
					} else if ("Pending".equals(phase)) {
						cs.pending_pod++;
						nc.pending_pod++;
						ps.pending_pod++;
					} else if ("Succeeded".equals(phase)) {
						cs.succeeded_pod++;
						nc.succeeded_pod++;
						ps.succeeded_pod++;
					} else if ("Failed".equals(phase)) {
						cs.failed_pod++;
						nc.failed_pod++;
						ps.failed_pod++;
					} else if ("Unknown".equals(phase)) {
						cs.unknown_pod++;
						nc.unknown_pod++;
						ps.unknown_pod++;
					}

					if (pod.getStatus().getContainerStatuses() != null) {
						// Every reported container status counts toward container_num and toward
						// its image, whatever its state.
						for (V1ContainerStatus containerStatus : pod.getStatus().getContainerStatuses()) {
							container_num.value++;
							imageCnt.add(containerStatus.getImage(), 1);
							// A container status without a state yet is counted in no state.
							if (containerStatus.getState() != null && containerStatus.getState().getRunning() != null) {
								cs.running_container++;
								nc.running_container++;
								ps.running_container++;
							} else if (containerStatus.getState() != null && containerStatus.getState().getTerminated() != null) {
								// A terminated container raises both the terminated and the
								// stopped counters, so these two totals grow together.
								cs.terminated_container++;
								nc.terminated_container++;
								ps.terminated_container++;
								cs.stopped_container++;
								nc.stopped_container++;
								ps.stopped_container++;
							} else if (containerStatus.getState() != null && containerStatus.getState().getWaiting() != null) {
								cs.waiting_container++;
								nc.waiting_container++;
								ps.waiting_container++;
							}
						}
					}

					// Only non-empty reasons are recorded; the cluster totals are published later
					// as POD_REASON.
					if (!StringUtil.isEmpty(pod.getStatus().getReason())) {
						cs.addPodReason(pod.getStatus().getReason());
						nc.addPodReason(pod.getStatus().getReason());
					}

					// Every pod that has a status is counted as either available (phase Running,
					// in any case) or unavailable, so a pod with no status counts in neither.
					if ("running".equalsIgnoreCase(StringUtil.nullToEmpty(phase))) {
						cs.available_pod++;
						nc.available_pod++;
					} else {
						cs.unavailable_pod++;
						nc.unavailable_pod++;
					}
				}

				if (pod.getMetadata() != null) {
					// A pod without owner references adds one to desired_pod; for owned pods, the
					// desired counts come from the replica numbers read by the controller handlers
					// below.
					if (null == pod.getMetadata().getOwnerReferences()
							|| pod.getMetadata().getOwnerReferences().isEmpty()) {
						cs.desired_pod++;
						nc.desired_pod++;
					}
				}

				if (pod.getSpec() != null) {
					String nodeName = pod.getSpec().getNodeName();
					// This return leaves the whole handler, so an unscheduled pod also skips the
					// node counts, parsePodOOM and labelCount for this cycle.
					if (nodeName == null || nodeName.isEmpty()) {
						return;
					} else if (isPodPhaseRunning(pod) && pod.getSpec().getContainers() != null) {
						for (V1Container v1cont : pod.getSpec().getContainers()) {
							if (v1cont.getResources() != null && v1cont.getResources().getRequests() != null) {
								for (Map.Entry<String, Quantity> entry : v1cont.getResources().getRequests().entrySet()) {
									if ("cpu".equalsIgnoreCase(entry.getKey())) {
										// Quantity.getNumber gives cores, so "500m" reads as 0.5
										// and times _MILLICORE becomes 500 millicores; the cast to
										// long drops any fraction below one millicore.
										float request_cpu = entry.getValue().getNumber().floatValue() * _MILLICORE;
										cs.request_cpu += (long) request_cpu;
										nc.request_cpu += (long) request_cpu;
										ps.request_cpu += (long) request_cpu;
										nodeStats.intern(nodeName).request_cpu += (long) request_cpu;
									} else if ("memory".equalsIgnoreCase(entry.getKey())
											&& (entry.getValue() != null)) {
										// Memory is summed as plain bytes, so a request of 128Mi
										// adds 134217728.
										long request_memory = entry.getValue().getNumber().longValue();
										cs.request_memory += request_memory;
										nc.request_memory += request_memory;
										ps.request_memory += request_memory;
										nodeStats.intern(nodeName).request_memory += request_memory;
									}
								}
							}
							if (v1cont.getResources() != null && v1cont.getResources().getLimits() != null) {
								for (Map.Entry<String, Quantity> entry : v1cont.getResources().getLimits().entrySet()) {
									if ("cpu".equalsIgnoreCase(entry.getKey())) {
										// Limits follow the same millicore and byte rules as
										// requests and feed the same four stats.
										float limit_cpu = entry.getValue().getNumber().floatValue() * _MILLICORE;
										cs.limit_cpu += (long) limit_cpu;
										nc.limit_cpu += (long) limit_cpu;
										ps.limit_cpu += (long) limit_cpu;
										nodeStats.intern(nodeName).limit_cpu += (long) limit_cpu;
									} else if ("memory".equalsIgnoreCase(entry.getKey())
											&& (entry.getValue() != null)) {
										long limit_memory = entry.getValue().getNumber().longValue();
										cs.limit_memory += limit_memory;
										nc.limit_memory += limit_memory;
										ps.limit_memory += limit_memory;
										nodeStats.intern(nodeName).limit_memory += limit_memory;
									}
								}
							}
						}
					}
					// Counted for every scheduled pod that reaches this line, whatever its phase.
					nodeStats.intern(nodeName).pods++;
					ListValue nodeNamespaces = nodeRelevantNamespaceListMap.intern(nodeName);
					// The node's project list keeps each project once; a node running five pods of
					// one project lists that project once.
					if (!nodeNamespaces.contains(ProjectHelper.getInstance().parseProject(pod)))
						nodeNamespaces.add(ProjectHelper.getInstance().parseProject(pod));
				}

				// OOM parsing and label collection each have their own catch, so an exception in
				// either is printed and does not leave the handler.
				try {
					parsePodOOM(now, pod);
				} catch (Exception e) {
					ExceptionUtil.printStack(e);
				}

				try {
					labelCount(pod);
				} catch (Exception e) {
					ExceptionUtil.printStack(e);
				}
			}

			// Case-insensitive check for phase Running that treats a missing status as not
			// running.
			private boolean isPodPhaseRunning(final V1Pod pod) {
				String phase = null != pod.getStatus() ? pod.getStatus().getPhase() : null;
				return "running".equalsIgnoreCase(StringUtil.nullToEmpty(phase));
			}
		});

		// These totals are published right after the pod scan, before nodes are listed.
		KubeApiProxy.getInstance().total_pod_num = pods.size();
		KubeApiProxy.getInstance().total_container_num = container_num.value;
		KubeApiProxy.getInstance().imageCnt = imageCnt;
		KubernetesAPIHelper.getInstance().updatePodMetadata(pods);

		// Cluster sums of node allocatable values per resource name; the overridden create returns
		// 0.0 as the starting value of each sum.
		final StringKeyLinkedMap<Float> alloctable = new StringKeyLinkedMap<Float>() {
			protected Float create(String key) {
				return 0.0f;
			}
		};

		final StringKeyLinkedMap<Float> totalCapacity = new StringKeyLinkedMap<Float>() {
			protected Float create(String key) {
				return 0.0f;
			}
		};
		KubernetesAPIHelper.getInstance().listNodes(new H1<V1Node>() {
			public void process(final V1Node node) throws Exception {
				// A node without metadata is skipped entirely and is not counted in cs.nodes.
				if (node.getMetadata() == null)
					return;

				cs.nodes++;
				final String nodeName = node.getMetadata().getName();
				boolean nodeUnschedulable = false;
				NodeStat ns = nodeStats.intern(nodeName);
				ns.name = nodeName;

				if (node.getStatus() != null) {
					Map<String, Quantity> at = node.getStatus().getAllocatable();
					if (at != null) {
						if (at.containsKey("cpu")) {
							ns.alloctable_cpu = ParseUtil.parseCpu(at.get("cpu").toSuffixedString());
							// Adds this node's value to the cluster sum; two nodes parsed as 2000
							// and 4000 leave 6000 under "cpu".
							alloctable.put("cpu", alloctable.intern("cpu") + ns.alloctable_cpu);
						}
						if (at.containsKey("memory")) {
							ns.alloctable_memory = ParseUtil.parseMemory(at.get("memory").toSuffixedString());
							alloctable.put("memory", alloctable.intern("memory") + ns.alloctable_memory);
						}
						if (at.containsKey("pods")) {
							// Pod slots are read as a plain number, with no suffix parsing.
							ns.alloctable_pods = at.get("pods").getNumber().longValue();
							alloctable.put("pods", alloctable.intern("pods") + ns.alloctable_pods);
						}

						if (at.containsKey("ephemeral-storage")) {
							ns.alloctable_ephemeral_storage = ParseUtil
									.parseEphemeralStorage(at.get("ephemeral-storage").toSuffixedString());
							alloctable.put("ephemeral-storage",
									alloctable.intern("ephemeral-storage") + ns.alloctable_ephemeral_storage);
						}

						// collect GPU allocatable
						ListValue allocGpuTypes = new ListValue();
						ListValue allocGpuCounts = new ListValue();
						for (String resKey : at.keySet()) {
							// Full GPUs and MIG slices are both listed, with a type and its count
							// at the same index in the two lists. Only the plain nvidia.com/gpu
							// count also sets allocatable_gpu, so a node with only MIG keys leaves
							// that field unset here.
							if (resKey.equals("nvidia.com/gpu") || resKey.startsWith("nvidia.com/mig-")) {
								long cnt = at.get(resKey).getNumber().longValue();
								allocGpuTypes.add(resKey);
								allocGpuCounts.add(cnt);
								if (resKey.equals("nvidia.com/gpu")) {
									ns.allocatable_gpu = cnt;
								}
							}
						}
						// The lists are assigned only when at least one GPU key exists, so a node
						// without GPUs keeps whatever its NodeStat starts with.
						if (allocGpuTypes.size() > 0) {
							ns.gpuAllocatableTypeList = allocGpuTypes;
							ns.gpuAllocatableCountList = allocGpuCounts;
						}
					}

					Map<String, Quantity> cp = node.getStatus().getCapacity();
					if (cp != null) {
						if (cp.containsKey("cpu")) {
							// The parsed value is divided by _MILLICORE and stored as cores, so
							// 4000 becomes 4.0.
							long capacityCpuMillis = ParseUtil.parseCpu(cp.get("cpu").toSuffixedString());
							ns.capacityCpu = (float) capacityCpuMillis / _MILLICORE;
							totalCapacity.put("cpu", totalCapacity.intern("cpu") + ns.capacityCpu);
						}
						if (cp.containsKey("memory")) {
							ns.capacityMemory = ParseUtil.parseMemory(cp.get("memory").toSuffixedString());
							totalCapacity.put("memory", totalCapacity.intern("memory") + ns.capacityMemory);
						}
						if (cp.containsKey("pods")) {
							ns.capacityPods = cp.get("pods").getNumber().longValue();
							totalCapacity.put("pods", totalCapacity.intern("pods") + ns.capacityPods);
						}
						if (cp.containsKey("ephemeral-storage")) {
							ns.capacityEphemeralStorage = ParseUtil
									.parseEphemeralStorage(cp.get("ephemeral-storage").toSuffixedString());
							totalCapacity.put("ephemeral-storage",
									totalCapacity.intern("ephemeral-storage") + ns.capacityEphemeralStorage);
						}
						// collect GPU capacity
						ListValue capGpuTypes = new ListValue();
						ListValue capGpuCounts = new ListValue();
						for (String resKey : cp.keySet()) {
							if (resKey.equals("nvidia.com/gpu") || resKey.startsWith("nvidia.com/mig-")) {
								long cnt = cp.get(resKey).getNumber().longValue();
								capGpuTypes.add(resKey);
								capGpuCounts.add(cnt);
								if (resKey.equals("nvidia.com/gpu")) {
									ns.capacity_gpu = cnt;
								}
							}
						}
						if (capGpuTypes.size() > 0) {
							ns.gpuCapacityTypeList = capGpuTypes;
							ns.gpuCapacityCountList = capGpuCounts;
						}
					}
				}

				// Keys and values go into two parallel lists filled in one pass over the label
				// map, so index i in each list belongs to the same label.
				if (node.getMetadata().getLabels() != null) {
					ListValue labelKeyList = new ListValue();
					ListValue labelValueList = new ListValue();
					Map<String, String> nodeLabelMap = node.getMetadata().getLabels();

					for (Map.Entry<String, String> entry : nodeLabelMap.entrySet()) {
						labelKeyList.add(entry.getKey());
						labelValueList.add(entry.getValue());
					}

					ns.putLabelKeyList(labelKeyList);
					ns.putLabelValueList(labelValueList);
					ns.putLabel(node.getMetadata().getLabels());
				}
				// add creationTimestamp
				OffsetDateTime nodeCreationTimestamp = node.getMetadata().getCreationTimestamp();
				if (nodeCreationTimestamp != null) {
					// Epoch seconds times 1000 give milliseconds, and age is the current time in
					// milliseconds minus that value.
					ns.creationTimestamp = nodeCreationTimestamp.toEpochSecond() * 1000;
					ns.age = DateTime.now().getMillis() - ns.creationTimestamp;
				}
				// add node conditions/status
				Map<String, String> conditionsMap = new HashMap<>();
				// The status stays NotReady unless a Ready condition is True, so a node whose
				// Ready condition is Unknown also reads NotReady; a node with no Ready condition
				// adds to none of the three node counters.
				String nodeStatus = "NotReady";
				if (node.getStatus() != null && node.getStatus().getConditions() != null) {
					for (V1NodeCondition condition : node.getStatus().getConditions()) {
						String conditionType = condition.getType();
						String conditionStatus = condition.getStatus();
						conditionsMap.put(conditionType, conditionStatus);
						if ("Ready".equalsIgnoreCase(conditionType)
								&& "True".equalsIgnoreCase(conditionStatus)) {
							nodeStatus = "Ready";
							cs.readyNodeNum++;
						} else if ("Ready".equalsIgnoreCase(conditionType)
								&& conditionStatus.equalsIgnoreCase("False")) {
							cs.notReadyNodeNum++;
						} else if ("Ready".equalsIgnoreCase(conditionType)
								&& conditionStatus.equalsIgnoreCase("Unknown")) {
							cs.unKnownNodeNum++;
						}
					}
				}
				ns.condition = conditionsMap;
				ns.status = nodeStatus;

				// If a node lists several addresses of one type, the map keeps the last one.
				List<V1NodeAddress> nodeAddressObj = node.getStatus() != null ? node.getStatus().getAddresses() : null;
				if (nodeAddressObj != null) {
					Map<String, String> nodeAddressInfosMap = new HashMap<>();
					for (V1NodeAddress v1NodeAddress : nodeAddressObj) {
						String addressType = v1NodeAddress.getType();
						String address = v1NodeAddress.getAddress();
						nodeAddressInfosMap.put(addressType, address);
					}
					ns.addressInfo = nodeAddressInfosMap;
				}

				if (node.getSpec() != null && Boolean.TRUE.equals(node.getSpec().getUnschedulable())) {
					nodeUnschedulable = true;
					// Only an unschedulable flag of true appends the suffix.
					ns.status += ",SchedulingDisabled";
				}
				ns.unschedulable = nodeUnschedulable;

				// The system info map is always set on the node stat, and is empty when the node
				// reports no info.
				V1NodeSystemInfo nodeSystemInfo = node.getStatus() != null ? node.getStatus().getNodeInfo() : null;
				Map<String, String> nodeSystemInfosMap = new HashMap<>();
				if (node.getStatus() != null && nodeSystemInfo != null) {
					nodeSystemInfosMap.put("architecture", nodeSystemInfo.getArchitecture());
					nodeSystemInfosMap.put("containerRuntimeVersion", nodeSystemInfo.getContainerRuntimeVersion());
					nodeSystemInfosMap.put("kernelVersion", nodeSystemInfo.getKernelVersion());
					nodeSystemInfosMap.put("kubeProxyVersion", nodeSystemInfo.getKubeProxyVersion());
					nodeSystemInfosMap.put("kubeletVersion", nodeSystemInfo.getKubeletVersion());
					nodeSystemInfosMap.put("operatingSystem", nodeSystemInfo.getOperatingSystem());
					nodeSystemInfosMap.put("osImage", nodeSystemInfo.getOsImage());
				}
				ns.systemInfo = nodeSystemInfosMap;
			}
		});
		// drop stats of nodes that were not listed
		Enumeration<StringKeyLinkedEntry<NodeStat>> iter = nodeStats.entries();
		// Nodes interned only by the pod scan never had a name set, since the name is set only
		// while listing nodes; removing them makes total_host_num count listed nodes only.
		while (iter.hasMoreElements()) {
			StringKeyLinkedEntry<NodeStat> en = iter.nextElement();
			NodeStat ns = en.getValue();
			String nodeName = ns.name;
			if (nodeName == null) {
				nodeStats.remove(en.getKey());
			}
		}

		KubeApiProxy.getInstance().total_host_num = nodeStats.size();

		final StringKeyLinkedMap<List<V1ReplicaSet>> rslist = new StringKeyLinkedMap<List<V1ReplicaSet>>() {
			protected List<V1ReplicaSet> create(String key) {
				return new ArrayList<>();
			}
		};

		// Maps namespace, then replica set name, to the owner recorded below; the map is handed to
		// KubernetesAPIHelper as the replica set parent lookup.
		final StringKeyLinkedMap<StringKeyLinkedMap<ReplicaSetParent>> replicaSetParent = new StringKeyLinkedMap<StringKeyLinkedMap<ReplicaSetParent>>() {
			@Override
			protected StringKeyLinkedMap<ReplicaSetParent> create(String namespace) {
				return new StringKeyLinkedMap<ReplicaSetParent>() {

					@Override
					protected ReplicaSetParent create(String replicaSetName) {
						return new ReplicaSetParent(replicaSetName);
					}
				};
			}
		};
		final StringList replicasets = new StringList();
		KubernetesAPIHelper.getInstance().listReplicas(new H1<V1ReplicaSet>() {
			public void process(final V1ReplicaSet replicaSet) throws Exception {
				// The project entry is interned before the null checks, so a replica set skipped
				// below still appears in containerStat.
				final ContainerStat nc = containerStat.intern(ProjectHelper.getInstance().parseProject(replicaSet));
				if (replicaSet.getSpec() == null)
					return;

				if (replicaSet.getSpec().getReplicas() == null)
					return;

				if (replicaSet.getStatus() == null)
					return;
				cs.desired_pod += replicaSet.getSpec().getReplicas();
				nc.desired_pod += replicaSet.getSpec().getReplicas();
				{
					PodStat ps = podStat.intern(PodStat.getPodGroup(replicaSet));
					ps.setGroup(replicaSet);
					// These counts are assigned rather than added, so if several replica sets map
					// to one group, the last one processed sets the group's desired and available
					// counts.
					ps.desired_pod = replicaSet.getSpec().getReplicas();
					if (replicaSet.getStatus().getAvailableReplicas() != null)
						ps.available_pod = replicaSet.getStatus().getAvailableReplicas();
				}

				if (replicaSet.getMetadata() == null) {
					return;
				}
				final V1ObjectMeta m = replicaSet.getMetadata();
				final String replicaSetName = m.getName();
				replicasets.add(replicaSetName);
				// The key joins the group's namespace and name with a single backslash, as in
				// default\web; replica sets that share a key are sorted together below.
				String rskey = podStat.get(PodStat.getPodGroup(replicaSet)).getNamespace() + "\\"
						+ podStat.get(PodStat.getPodGroup(replicaSet)).getName();
				rslist.intern(rskey).add(replicaSet);

				if (m.getOwnerReferences() == null || m.getOwnerReferences().isEmpty()) {
					return;
				}
				// Each owner reference writes to the same entry, so when there are several owners,
				// the last one listed is kept.
				for (V1OwnerReference r : m.getOwnerReferences()) {
					ReplicaSetParent rsp = replicaSetParent.intern(m.getNamespace()).intern(m.getName());
					rsp.parentName = r.getName();
					rsp.parentKind = r.getKind();
				}
			}
		});
		KubernetesAPIHelper.getInstance().setReplicaSetParentLookup(replicaSetParent);

		// Within each key, every replica set except the newest is tagged isNew=n, and a key
		// holding only one replica set gets y.
		for (String k : rslist.keyArray()) {
			List<V1ReplicaSet> rss = rslist.get(k);
			// This sorts oldest first by creation time, so the last replica set in a group, the
			// newest, is tagged isNew=y. It assumes every replica set has metadata with a creation
			// timestamp.
			rss.sort((r1, r2) -> Long.compare(r1.getMetadata().getCreationTimestamp().toEpochSecond() * 1000,
					r2.getMetadata().getCreationTimestamp().toEpochSecond() * 1000));
			// List.sort is stable, so two replica sets created in the same second keep their
			// listed order, and the later one is the one tagged new.
			int i = 0;
			for (V1ReplicaSet rs : rss) {
				PodStat ps = podStat.intern(PodStat.getPodGroup(rs));
				if (i == rss.size() - 1) {
					ps.setAdditionalTag("isNew", new TextValue("y"));
				} else {
					ps.setAdditionalTag("isNew", new TextValue("n"));
				}
				i++;
			}
		}

		final StringList daemonsets = new StringList();
		KubernetesAPIHelper.getInstance().listDaemonSets(new H1<V1DaemonSet>() {
			public void process(final V1DaemonSet daemonSet) {
				if (daemonSet.getMetadata() == null)
					return;

				if (daemonSet.getStatus() == null)
					return;

				final ContainerStat nc = containerStat.intern(ProjectHelper.getInstance().parseProject(daemonSet));

				// For daemon sets, desired pods come from the status field desiredNumberScheduled
				// rather than a spec replica count.
				Integer desired_pod = daemonSet.getStatus().getDesiredNumberScheduled();
				cs.desired_pod += desired_pod;
				nc.desired_pod += desired_pod;

				PodStat ps = podStat.intern(PodStat.getPodGroup(daemonSet));
				ps.setGroup(daemonSet);
				ps.desired_pod = daemonSet.getStatus().getDesiredNumberScheduled();
				if (daemonSet.getStatus().getNumberAvailable() != null) {
					ps.available_pod = daemonSet.getStatus().getNumberAvailable();
				}
				String daemonSetName = daemonSet.getMetadata().getName();
				daemonsets.add(daemonSetName);
			}
		});

		final StringList statefulsets = new StringList();
		KubernetesAPIHelper.getInstance().listStatefulSet(new H1<V1StatefulSet>() {
			public void process(final V1StatefulSet statefulSet) throws Exception {

				final ContainerStat nc = containerStat.intern(ProjectHelper.getInstance().parseProject(statefulSet));
				if (statefulSet.getMetadata() == null)
					return;

				if (statefulSet.getSpec() == null)
					return;

				if (statefulSet.getSpec().getReplicas() == null)
					return;

				if (statefulSet.getStatus() == null)
					return;

				Integer desired_pod = statefulSet.getSpec().getReplicas();
				cs.desired_pod += desired_pod;
				nc.desired_pod += desired_pod;

				// For stateful sets, the group's available count is taken from currentReplicas.
				PodStat ps = podStat.intern(PodStat.getPodGroup(statefulSet));
				ps.setGroup(statefulSet);
				ps.desired_pod = statefulSet.getSpec().getReplicas();
				if (statefulSet.getStatus().getCurrentReplicas() != null)
					ps.available_pod = statefulSet.getStatus().getCurrentReplicas();

				String statefulSetName = statefulSet.getMetadata().getName();
				statefulsets.add(statefulSetName);
			}
		});

		final StringList replicationcontrollers = new StringList();
		KubernetesAPIHelper.getInstance().listReplicationController(new H1<V1ReplicationController>() {
			public void process(final V1ReplicationController replicationController) throws Exception {
				final ContainerStat nc = containerStat
						.intern(ProjectHelper.getInstance().parseProject(replicationController));
				if (replicationController.getMetadata() == null)
					return;

				if (replicationController.getSpec() == null)
					return;

				if (replicationController.getSpec().getReplicas() == null)
					return;

				if (replicationController.getStatus() == null)
					return;

				Integer desired_pod = replicationController.getSpec().getReplicas();
				cs.desired_pod += desired_pod;
				nc.desired_pod += desired_pod;

				PodStat ps = podStat.intern(PodStat.getPodGroup(replicationController));
				ps.setGroup(replicationController);
				ps.desired_pod = replicationController.getSpec().getReplicas();
				if (replicationController.getStatus().getAvailableReplicas() != null)
					ps.available_pod = replicationController.getStatus().getAvailableReplicas();

				String replicationcontrollerName = replicationController.getMetadata().getName();
				replicationcontrollers.add(replicationcontrollerName);
			}
		});

		final StringList namespaces = new StringList();
		KubernetesAPIHelper.getInstance().listNamespaces(new H1<V1Namespace>() {
			@Override
			public void process(V1Namespace v1Namespace) throws Exception {
				// Only names are kept here; the list feeds the kube_entities tag pack.
				String namespace = v1Namespace.getMetadata().getName();
				namespaces.add(namespace);
			}
		});

		final StringList namespaceProjects = new StringList();
		ProjectHelper.getInstance().listProjects(new H1<String>() {
			@Override
			public void process(String projectName) throws Exception {
				namespaceProjects.add(projectName);
			}
		});

		final StringList deployments = new StringList();
		KubernetesAPIHelper.getInstance().listDeployments(new H1<V1Deployment>() {
			@Override
			public void process(V1Deployment v1Deployment) throws Exception {
				String deployment = v1Deployment.getMetadata().getName();
				deployments.add(deployment);
			}

		});
		final StringList services = new StringList();
		// Services come from KubernetesAPIHelper's service map rather than a list call, and only
		// those with metadata are counted into total_service_num.
		StringKeyLinkedMap<V1Service> allService = KubernetesAPIHelper.getInstance().getAllService();
		StringKeyLinkedEntry<V1Service> serviceStringKeyLinkedEntry = null;
		V1Service v1Service = null;
		V1ObjectMeta serviceMetadata = null;
		Enumeration<StringKeyLinkedEntry<V1Service>> serviceEntries = allService.entries();
		while (serviceEntries.hasMoreElements()) {
			serviceStringKeyLinkedEntry = serviceEntries.nextElement();
			v1Service = serviceStringKeyLinkedEntry.getValue();
			serviceMetadata = v1Service.getMetadata();
			if (serviceMetadata != null)
				services.add(serviceMetadata.getName());
		}
		KubeApiProxy.getInstance().total_service_num = services.size();

		final StringKeyLinkedMap<StringKeyLinkedMap<JobParent>> jobParent = new StringKeyLinkedMap<StringKeyLinkedMap<JobParent>>() {
			@Override
			protected StringKeyLinkedMap<JobParent> create(String namespace) {
				return new StringKeyLinkedMap<JobParent>() {
					@Override
					protected JobParent create(String jobName) {
						return new JobParent(jobName);
					}
				};
			}
		};

		final StringList jobs = new StringList();
		KubernetesAPIHelper.getInstance().listJobs(new H1<V1Job>() {
			@Override
			public void process(V1Job v1Job) throws Exception {
				String job = v1Job.getMetadata().getName();
				jobs.add(job);
				final V1ObjectMeta m = v1Job.getMetadata();
				if (m.getOwnerReferences() == null || m.getOwnerReferences().isEmpty()) {
					return;
				}
				for (V1OwnerReference r : m.getOwnerReferences()) {
					// Only CronJob owners are recorded, so a job owned by anything else gets no
					// parent entry; when there are several CronJob owners, the last one wins.
					if (r.getKind().equals("CronJob")) {
						JobParent jp = jobParent.intern(m.getNamespace()).intern(m.getName());
						jp.parentName = r.getName();
						jp.parentKind = r.getKind();
					}
				}
			}
		});
		KubernetesAPIHelper.getInstance().setJobParentLookup(jobParent);

		final StringList cronjobs = new StringList();
		KubernetesAPIHelper.getInstance().listCronJob(new H1<V1CronJob>() {
			@Override
			public void process(V1CronJob v1CronJob) throws Exception {
				String cronjob = v1CronJob.getMetadata().getName();
				cronjobs.add(cronjob);
			}
		});

		final StringList ingresses = new StringList();
		KubernetesAPIHelper.getInstance().listIngress(new H1<V1Ingress>() {
			@Override
			public void process(V1Ingress v1Ingress) throws Exception {
				String ingress = v1Ingress.getMetadata().getName();
				ingresses.add(ingress);
			}
		});
		// Maps each category name to its entity names; the keys become the field names of the
		// kube_entities pack.
		final StringKeyLinkedMap<StringList> fields = new StringKeyLinkedMap<StringList>();
		fields.put("deployments", deployments);
		fields.put("namespaces", namespaces);
		fields.put("namespaceProjects", namespaceProjects);
		fields.put("replicasets", replicasets);
		fields.put("replicationcontrollers", replicationcontrollers);
		fields.put("statefulsets", statefulsets);
		fields.put("daemonsets", daemonsets);
		fields.put("services", services);
		fields.put("ingress", ingresses);
		fields.put("cronjobs", cronjobs);
		fields.put("jobs", jobs);
		// Registered on every cycle with a 300000 ms (five minute) interval under the key
		// kube_entities. The handler sends the entity lists and, when the version info is known, a
		// kube_cluster pack carrying its gitVersion, through DataPackSender and
		// ProjectNamespaceHelper.sendAll.
		TimeIntervalUtil.getInstance().run("kube_entities", 300 * 1000, new H1<Long>() {
			@Override
			public void process(Long now) {
				sendTagCount("kube_entities", fields);
				VersionInfo versionInfo = KubernetesAPIHelper.getInstance().getVersionInfo();
				if (versionInfo != null) {
					String kubeClusterVersion = versionInfo.getGitVersion();
					SecurityMaster secu = SecurityMaster.getInstance();
					TagCountPack pack = new TagCountPack();
					pack.pcode = secu.PCODE;
					pack.oid = secu.OID;
					pack.time = now;
					pack.category = "kube_cluster";
					pack.put("kubeClusterVersion", kubeClusterVersion);
					DataPackSender.send(pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
					ProjectNamespaceHelper.getInstance().sendAll(pack);
				}

			}
		});

		// Cluster totals from cs are published under fixed perf keys; STOPPED and TERMINATED come
		// from the same increments in the pod scan.
		KubernetesAPIHelper.getInstance().setPerfValue("RUNNING_CONTAINERS", new DecimalValue(cs.running_container));
		KubernetesAPIHelper.getInstance().setPerfValue("STOPPED_CONTAINERS", new DecimalValue(cs.stopped_container));
		KubernetesAPIHelper.getInstance()
				.setPerfValue("TERMINATED_CONTAINERS", new DecimalValue(cs.terminated_container));
		KubernetesAPIHelper.getInstance().setPerfValue("WAITING_CONTAINERS", new DecimalValue(cs.waiting_container));
		KubernetesAPIHelper.getInstance().setPerfValue("NODES", new DecimalValue(cs.nodes));
		KubernetesAPIHelper.getInstance().setPerfValue("DESIRED_POD", new DecimalValue(cs.desired_pod));
		KubernetesAPIHelper.getInstance().setPerfValue("AVAILABLE_POD", new DecimalValue(cs.available_pod));
		KubernetesAPIHelper.getInstance().setPerfValue("UNAVAILABLE_POD", new DecimalValue(cs.unavailable_pod));

		KubernetesAPIHelper.getInstance().setPerfValue("READY_NODE", new DecimalValue(cs.readyNodeNum));
		KubernetesAPIHelper.getInstance().setPerfValue("NOT_READY_NODE", new DecimalValue(cs.notReadyNodeNum));
		KubernetesAPIHelper.getInstance().setPerfValue("UNKNOWN_NODE", new DecimalValue(cs.unKnownNodeNum));

		KubernetesAPIHelper.getInstance().setPerfValue("PENDING_POD", new DecimalValue(cs.pending_pod));
		KubernetesAPIHelper.getInstance().setPerfValue("RUNNING_POD", new DecimalValue(cs.running_pod));
		KubernetesAPIHelper.getInstance().setPerfValue("SUCCEEDED_POD", new DecimalValue(cs.succeeded_pod));
		KubernetesAPIHelper.getInstance().setPerfValue("FAILED_POD", new DecimalValue(cs.failed_pod));
		KubernetesAPIHelper.getInstance().setPerfValue("UNKNOWN_POD", new DecimalValue(cs.unknown_pod));

		KubernetesAPIHelper.getInstance().setPerfValue("TOTAL_POD_NUM", new DecimalValue(pods.size()));
		KubernetesAPIHelper.getInstance().setPerfValue("TOTAL_CONTAINER_NUM", new DecimalValue(container_num.value));

		KubernetesAPIHelper.getInstance().setPerfValue("TOTAL_REQUEST_CPU", new DecimalValue(cs.request_cpu));
		KubernetesAPIHelper.getInstance().setPerfValue("TOTAL_REQUEST_MEMORY", new DecimalValue(cs.request_memory));
		KubernetesAPIHelper.getInstance().setPerfValue("TOTAL_LIMIT_CPU", new DecimalValue(cs.limit_cpu));
		KubernetesAPIHelper.getInstance().setPerfValue("TOTAL_LIMIT_MEMORY", new DecimalValue(cs.limit_memory));

		// Publishes one value per resource summed from node allocatable, such as ALLOCTABLE_cpu
		// and ALLOCTABLE_pods.
		for (String k : alloctable.keyArray()) {
			KubernetesAPIHelper.getInstance().setPerfValue("ALLOCTABLE_" + k, new FloatValue(alloctable.get(k)));
		}

		if (alloctable.containsKey("cpu")) {
			// Remaining CPU is the allocatable sum minus request_cpu, which was summed in
			// millicores from Running pods only.
			float totalcpu = alloctable.get("cpu");
			KubernetesAPIHelper.getInstance().setPerfValue("TOTAL_AVAILABLE_CPU",
					new FloatValue(totalcpu - cs.request_cpu));
		}

		if (alloctable.containsKey("memory")) {
			float totalmemory = alloctable.get("memory");
			KubernetesAPIHelper.getInstance().setPerfValue("TOTAL_AVAILABLE_MEMORY",
					new FloatValue(totalmemory - cs.request_memory));
		}

		if (totalCapacity.containsKey("cpu")) {
			float totalCapacityCpu = totalCapacity.get("cpu");
			KubernetesAPIHelper.getInstance().setPerfValue("TOTAL_CAPACITY_CPU", new FloatValue(totalCapacityCpu));
		}

		if (totalCapacity.containsKey("memory")) {
			float totalCapacityMemory = totalCapacity.get("memory");
			KubernetesAPIHelper.getInstance().setPerfValue("TOTAL_CAPACITY_MEMORY", new FloatValue(totalCapacityMemory));
		}

		// These calls hand over the maps built in this call; the next call builds new ones.
		KubernetesAPIHelper.getInstance().setNamespacedContainerStat(containerStat);
		KubernetesAPIHelper.getInstance().setNamespacedPodStat(podStat);
		KubernetesAPIHelper.getInstance().setNodeRelevantNamespaceListMap(nodeRelevantNamespaceListMap);

		KubernetesAPIHelper.getInstance().setNodeStat(nodeStats);
		KubernetesAPIHelper.getInstance().setPerfMap("POD_REASON", cs.getPodReason());
	}

	/**
	 * Builds one MapValue from the pod's labels, then namespace and podName, then annotations, and
	 * merges it into the cache row of each container status under the pod's namespace. Annotations
	 * are put last, so an annotation key equal to a label key, or to namespace or podName, is
	 * written after it. A pod without metadata lands under namespace "".
	 */
	protected void labelCount(V1Pod pod) {
		// copy pod labels and annotations onto the entry of each of its containers
		if (pod == null) {
			return;
		}
		String ns = "";
		MapValue podLabel = new MapValue();
		if (pod.getMetadata() != null) {
			if (pod.getMetadata().getLabels() != null)
				pod.getMetadata().getLabels().forEach((k, v) -> {
					podLabel.put(k, v);
				});
			ns = pod.getMetadata().getNamespace();
			podLabel.put("namespace", ns);
			podLabel.put("podName", pod.getMetadata().getName());
			if (pod.getMetadata().getAnnotations() != null)
				pod.getMetadata().getAnnotations().forEach((k, v) -> {
					podLabel.put(k, v);
				});
		}

		if (pod.getStatus() != null && pod.getStatus().getContainerStatuses() != null) {
			for (V1ContainerStatus containerStatus : pod.getStatus().getContainerStatuses()) {
				// Rows are keyed by the raw container id with its prefix, so a container seen
				// twice in a cycle merges into one row.
				MapValue mv = namespacedLabelCountCache.intern(ns).intern(containerStatus.getContainerID());
				if (mv != null) {
					mv.putAll(podLabel);
					// containerName is put after the pod map, so this is the value the row carries
					// under that key.
					mv.put("containerName", containerStatus.getName());
				}
			}
		}
	}

	/**
	 * Joins each category's names with commas, so deployments [web, api] become "web,api", and
	 * sends one TagCountPack stamped with the current time.
	 */
	private void sendTagCount(String category, StringKeyLinkedMap<StringList> fields) {
		long now = DateUtil.currentTime();
		SecurityMaster secu = SecurityMaster.getInstance();
		TagCountPack pack = new TagCountPack();
		pack.pcode = secu.PCODE;
		pack.oid = secu.OID;
		pack.time = now;
		pack.category = category;
		StringKeyLinkedEntry<StringList> p = null;
		Enumeration<StringKeyLinkedEntry<StringList>> en = fields.entries();
		while (en.hasMoreElements()) {
			p = en.nextElement();
			pack.put(p.getKey(), StringUtil.join(",", p.getValue().toArray()));
		}
		DataPackSender.send(pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
		ProjectNamespaceHelper.getInstance().sendAll(pack);
	}

	/**
	 * One day in milliseconds, used as the default keep time of the OOM deduplication rows.
	 */
	protected static final long OOM_EVENTS_TTL = 86400000; // 1000 * 60 * 60 * 24
	private static final int MAX_OOM_EVENTS_PER_DAY = 50000;
	private static final String CONTAINER = "container";

	private static final String OOM_KILLED = "OOMKilled";

	/**
	 * Factor that turns cores into millicores for requests and limits, and millicores back into
	 * cores for node capacity.
	 */
	private static final int _MILLICORE = 1000;

	/**
	 * Counts each container whose last termination was OOMKilled and finished within five minutes,
	 * once per distinct finishedAt. Because the loop runs every 30 seconds, one termination can be
	 * seen on about ten cycles, and the podOomCache check keeps it to a single count. The group
	 * name joins the pod uid, pod name, container name and the id after "://" with "//".
	 */
	private void parsePodOOM(long now, V1Pod pod) {
		if (pod.getMetadata() != null && pod.getStatus() != null && pod.getStatus().getContainerStatuses() != null) {
			String ns = ProjectHelper.getInstance().parseProject(pod);
			for (V1ContainerStatus cs : pod.getStatus().getContainerStatuses()) {
				String containerIdFormatted = cs.getContainerID();
				if (containerIdFormatted == null) {
					continue;
				}
				String[] tokens = StringUtil.split(containerIdFormatted, "://");
				if (tokens.length < 2) {
					continue;
				}
				String containerId = tokens[1];
				if (cs.getLastState() != null && cs.getLastState().getTerminated() != null && OOM_KILLED
						.equalsIgnoreCase(cs.getLastState().getTerminated().getReason())) {
					if (cs.getLastState().getTerminated().getFinishedAt() != null) {
						String containerName = cs.getName();
						String oomGroupName = pod.getMetadata().getUid() + "//" + pod.getMetadata().getName() + "//"
								+ containerName + "//" + containerId;

						// Epoch seconds times 1000, so the value can be compared with now in
						// milliseconds.
						long finishedAt = cs.getLastState().getTerminated().getFinishedAt().toEpochSecond() * 1000;
						// Only containers that finished within the last 5 minutes (300000 ms)
						// count. A stale container is skipped and the scan goes on with the next
						// container of the pod.
						if (now - finishedAt > 5 * 60 * 1000) {
							continue;
						}
						if (podOomCache.intern(ns).containsKey(oomGroupName)) {
							// The stored Long is unboxed, so this is a numeric match: the same
							// termination seen again is skipped, while a new OOM of the same
							// container with a later finishedAt is counted.
							if (podOomCache.intern(ns).get(oomGroupName) == finishedAt) {
								continue;
							}
						}
						// if count == 0 -> create counter else count++
						oomCounterCache.intern(ProjectHelper.getInstance().parseProject(pod)).add();
						// Storing finishedAt and queuing the group name follow the count, so each
						// counted event also lands in the queue.
						podOomCache.intern(ns).put(oomGroupName, finishedAt);
						podOomEvent.intern(ns).add(oomGroupName);
					}
				}

			}
		}
	}

	/**
	 * Sleeps 2 seconds first, so a cycle that ends within a boundary second does not return at
	 * once. It then polls every 200 ms until the epoch second is a multiple of interval: with
	 * interval 30, a wake at second 1000003 waits until 1000020.
	 */
	static void sleepx(long interval) {
		// take care of initial wakeup
		ThreadUtil.sleep(2000);

		while (true) {
			long now = DateUtil.currentTime() / 1000;
			if (now == (now / interval) * interval)
				return;

			ThreadUtil.sleep(200);
		}
	}

	/**
	 * Calls the handler for each project whose counter diff() is positive, passing that project's
	 * event queue without removing anything from it.
	 */
	public void iterateOomStat(H3<String, Long, LinkedList<String>> handler) throws Exception {
		Enumeration<StringKeyLinkedEntry<SimpleCounter>> counteriter = oomCounterCache.entries();
		while (counteriter.hasMoreElements()) {
			StringKeyLinkedEntry<SimpleCounter> en = counteriter.nextElement();
			String ns = en.getKey();
			long count = en.getValue().diff();
			if (count > 0) {
				handler.process(ns, count, podOomEvent.intern(ns));
			}
		}

	}

	/**
	 * Drains each project's OOM queue in order, handing each group name to the handler with its
	 * project key; removeFirst empties the queue, so each event is given out once, and if the
	 * handler throws, the events not yet removed stay queued.
	 */
	public void consumeOomEvent(H2<String, String> handler) throws Exception {
		Enumeration<StringKeyLinkedEntry<LinkedList<String>>> entr = podOomEvent.entries();
		while (entr.hasMoreElements()) {
			StringKeyLinkedEntry<LinkedList<String>> en = entr.nextElement();

			while (en.getValue().size() > 0) {
				handler.process(en.getKey(), en.getValue().removeFirst());
			}
		}
	}
}
