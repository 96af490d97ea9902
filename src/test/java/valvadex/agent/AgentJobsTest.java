/*
 * Writes a YAML cluster into a temporary folder and serves it through KubeApiServerStub. It writes
 * agent settings that point at a CollectionServerStub, then creates the agent's singletons once
 * for the whole class. Each test waits, through pack(), for the first received pack of a category
 * or type bound for a given pcode that passes a predicate. It then compares chosen fields as text
 * built by pick(). All tests share one agent run and the server's list of every pack received so
 * far, so no test depends on another having run first.
 */
package valvadex.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.kubernetes.client.openapi.Configuration;
import io.kubernetes.client.util.ClientBuilder;

import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.agent.counter.CountingExecutingManager;
import valvadex.agent.master.NodeAgentTable;
import valvadex.stubs.CollectionServerStub;
import valvadex.stubs.CollectionServerStub.Received;
import valvadex.stubs.KubeApiServerStub;
import valvadex.util.HashUtil;

/**
 * One test per job of DESIGN.md, through the agent's threads started as Main starts them, against
 * the stand-ins serving this class's small cluster. Job 17 (routing) is the pcode each test
 * asserts: the packs of namespace shop go to its project 2001, those of ops and of the cluster to
 * the agent's 1001. The agent runs in the background, so the waits overlap (about 65 s in all).
 */
class AgentJobsTest {
	/**
	 * Two namespaces, two nodes of 3900m allocatable cpu each, four pods (web-a and web-b in shop,
	 * legacy-x and db-0 in ops) and their controllers. The single %s is the finishedAt of the OOM
	 * kill of legacy-x's container second, filled in with the start time so it is fresh; container
	 * first's kill carries a fixed timestamp long past.
	 */
	static final String CLUSTER = """
			apiVersion: v1
			kind: Namespace
			metadata: {name: shop}
			---
			apiVersion: v1
			kind: Namespace
			metadata: {name: ops}
			---
			apiVersion: v1
			kind: Node
			metadata: {name: n1, labels: {tier: web}}
			status: {capacity: {cpu: "4", memory: 16Gi}, allocatable: {cpu: 3900m, memory: 15Gi}, conditions: [{type: Ready, status: "True"}]}
			---
			apiVersion: v1
			kind: Node
			metadata: {name: n2, labels: {tier: db}}
			spec: {unschedulable: false}
			status: {capacity: {cpu: "4", memory: 16Gi}, allocatable: {cpu: 3900m, memory: 15Gi}, conditions: [{type: Ready, status: "True"}]}
			---
			apiVersion: apps/v1
			kind: Deployment
			metadata: {name: web, namespace: shop}
			---
			apiVersion: apps/v1
			kind: ReplicaSet
			metadata: {name: web-new, namespace: shop, creationTimestamp: 2024-06-01T00:00:00Z, ownerReferences: [{kind: Deployment, name: web}]}
			spec: {replicas: 2}
			status: {replicas: 2, availableReplicas: 2}
			---
			apiVersion: apps/v1
			kind: ReplicaSet
			metadata: {name: web-old, namespace: shop, creationTimestamp: 2024-01-01T00:00:00Z, ownerReferences: [{kind: Deployment, name: web}]}
			spec: {replicas: 0}
			status: {replicas: 0}
			---
			apiVersion: v1
			kind: Pod
			metadata: {name: web-a, namespace: shop, uid: pa, labels: {app: web}, ownerReferences: [{kind: ReplicaSet, name: web-new}]}
			spec: {nodeName: n1, containers: [{name: web, image: "nginx:1", resources: {requests: {cpu: 250m, memory: 256Mi}, limits: {cpu: 500m, memory: 512Mi}}}]}
			status: {phase: Running, containerStatuses: [{name: web, image: "nginx:1", containerID: "containerd://ca", state: {running: {}}}]}
			---
			apiVersion: v1
			kind: Pod
			metadata: {name: web-b, namespace: shop, uid: pb, labels: {app: web}, ownerReferences: [{kind: ReplicaSet, name: web-new}]}
			spec: {nodeName: n2, containers: [{name: web, image: "nginx:1", resources: {requests: {cpu: 250m, memory: 256Mi}, limits: {cpu: 500m, memory: 512Mi}}}]}
			status: {phase: Running, containerStatuses: [{name: web, image: "nginx:1", containerID: "containerd://cb", state: {running: {}}}]}
			---
			apiVersion: v1
			kind: Pod
			metadata: {name: legacy-x, namespace: ops, uid: po, ownerReferences: [{kind: ReplicationController, name: legacy}]}
			spec: {nodeName: n2, containers: [{name: first, image: "busybox:1"}, {name: second, image: "busybox:1"}]}
			status:
			  phase: Running
			  containerStatuses:
			  - {name: first, image: "busybox:1", containerID: "containerd://c1", state: {running: {}},
			    lastState: {terminated: {reason: OOMKilled, finishedAt: 2024-01-01T00:00:00Z}}}
			  - {name: second, image: "busybox:1", containerID: "containerd://c2", state: {running: {}},
			    lastState: {terminated: {reason: OOMKilled, finishedAt: %s}}}
			---
			apiVersion: v1
			kind: Pod
			metadata: {name: db-0, namespace: ops, uid: pd, creationTimestamp: 2024-01-01T00:00:00Z, ownerReferences: [{kind: StatefulSet, name: db}]}
			spec: {containers: [{name: pg, image: "pg:15", resources: {requests: {cpu: "1", memory: 1Gi}}}]}
			status: {phase: Pending, containerStatuses: [{name: pg, image: "pg:15", state: {waiting: {reason: ContainerCreating}}}]}
			---
			apiVersion: apps/v1
			kind: StatefulSet
			metadata: {name: db, namespace: ops}
			spec: {replicas: 1}
			status: {replicas: 0}
			---
			apiVersion: v1
			kind: ReplicationController
			metadata: {name: legacy, namespace: ops}
			spec: {replicas: 1}
			status: {replicas: 1, availableReplicas: 1}
			---
			apiVersion: batch/v1
			kind: CronJob
			metadata: {name: report, namespace: ops}
			---
			apiVersion: batch/v1
			kind: Job
			metadata: {name: report-1, namespace: ops, ownerReferences: [{kind: CronJob, name: report}]}
			---
			apiVersion: v1
			kind: Service
			metadata: {name: web, namespace: shop, uid: svc-web}
			spec: {type: ClusterIP, clusterIP: 10.96.0.10, selector: {app: web}, ports: [{port: 80, targetPort: 8080}]}
			---
			apiVersion: v1
			kind: Endpoints
			metadata: {name: web, namespace: shop}
			subsets: [{addresses: [{ip: 10.0.0.1, targetRef: {kind: Pod, name: web-a, uid: pa}}, {ip: 10.0.0.2, targetRef: {kind: Pod, name: web-b, uid: pb}}]}]
			---
			apiVersion: networking.k8s.io/v1
			kind: Ingress
			metadata: {name: web, namespace: shop, uid: ing-web}
			spec: {rules: [{host: shop.test, http: {paths: [{path: /, pathType: Prefix, backend: {service: {name: web, port: {number: 80}}}}]}}]}
			---
			apiVersion: v1
			kind: PersistentVolumeClaim
			metadata: {name: data, namespace: shop}
			spec: {resources: {requests: {storage: 10Gi}}, volumeName: pv1}
			status: {phase: Bound}
			---
			apiVersion: v1
			kind: PersistentVolume
			metadata: {name: pv1}
			spec: {capacity: {storage: 10Gi}, hostPath: {path: /data}, claimRef: {namespace: shop, name: data}}
			status: {phase: Bound}
			---
			apiVersion: autoscaling/v2
			kind: HorizontalPodAutoscaler
			metadata: {name: web, namespace: shop}
			spec: {scaleTargetRef: {kind: Deployment, name: web}, minReplicas: 2, maxReplicas: 5}
			status: {currentReplicas: 2, desiredReplicas: 3, currentMetrics: [{type: Resource, resource: {name: cpu, current: {averageUtilization: 35}}}]}
			---
			apiVersion: v1
			kind: Event
			metadata: {name: e1, namespace: shop}
			involvedObject: {kind: Pod, name: web-a}
			type: Warning
			count: 3
			---
			apiVersion: v1
			kind: Event
			metadata: {name: e2, namespace: shop}
			involvedObject: {kind: Pod, name: web-b}
			type: Warning
			count: 2
			""";

	@TempDir
	static Path dir;
	/**
	 * Collects every pack the agent sends; every test reads from it.
	 */
	static final CollectionServerStub server = new CollectionServerStub();
	/**
	 * Given to the agent as master_agent_port; job16 connects to it as a node agent would.
	 */
	static int agentPort;

	@BeforeAll
	static void start() throws Exception {
		// The timestamp, cut to whole seconds, goes into the %s of CLUSTER, so container second's
		// OOM kill is recent when the agent reads the cluster.
		Files.writeString(dir.resolve("cluster.yaml"), CLUSTER.formatted(Instant.now().truncatedTo(ChronoUnit.SECONDS)));
		// The stub is given dir after cluster.yaml is written into it; start(0) returns the port
		// that the API client's base path uses below.
		int api = new KubeApiServerStub(dir).start(0);
		// Opens and at once closes a socket on port 0 only to learn a free port number for the
		// agent.
		try (ServerSocket s = new ServerSocket(0)) {
			agentPort = s.getLocalPort();
		}
		Path conf = dir.resolve("agent.conf");
		// pcode 1001 and oname agent-t identify the agent; namespace_projects binds namespace shop
		// to project 2001, so packs of ops and of the whole cluster stay with 1001.
		Files.writeString(conf, "count_interval=1000\nstat_interval=1000\npcode=1001\noname=agent-t\nserver_port="
				+ server.start(0) + "\nmaster_agent_port=" + agentPort + "\nnamespace_projects=shop=2001\n");
		// as Main does, with the settings file and the cluster of this test
		System.setProperty("valvadex.conf", conf.toString());
		Configure.getInstance();
		Configuration.setDefaultApiClient(new ClientBuilder().setBasePath("http://127.0.0.1:" + api).build());
		// The agent is started by these getInstance calls alone, and the class never stops it, so
		// it keeps running in the background for the rest of the test run.
		NodeAgentTable.getInstance();
		CountingExecutingManager.getInstance();
	}

	/** The first pack of that category (or pack type) sent to pcode that matches, waited for. */
	static Received pack(String what, long pcode, Predicate<Received> p) throws InterruptedException {
		// Category is matched for TagCountPack and type for the other packs, since decode sets
		// category only for TagCountPack. A pack already received matches at once; otherwise the
		// wait lasts up to 90 s.
		Received r = server.waitFor(x -> (what.equals(x.category) || what.equals(x.type)) && x.pcode == pcode
				&& p.test(x), 90000);
		// A timeout gives null, which fails the test with the category and pcode in the message.
		assertNotNull(r, what + " to " + pcode);
		return r;
	}

	static Predicate<Received> tag(String key, String value) {
		// Only for TagCountPack categories, as other packs are decoded with no tags map.
		return x -> value.equals(x.tags.get(key));
	}

	/** "key=value ..." of the keys, to compare values of any number type at once. */
	static String pick(Map<?, ?> m, String keys) {
		// Values print by toString, so an Integer 4 and a Long 4 both give total_pod_num=4, and a
		// missing key gives =null.
		StringJoiner j = new StringJoiner(" ");
		for (String k : keys.split(" ")) {
			j.add(k + "=" + m.get(k));
		}
		return j.toString();
	}

	@Test
	void job01StartWithTheSettingsFile() throws Exception {
		// Any count pack to 1001 will do; its oid must be HashUtil.hash of the oname set in
		// agent.conf.
		Received r = pack("KubeMasterCountPack", 1001, x -> true);
		assertEquals(HashUtil.hash("agent-t"), r.oid);
		assertEquals("agent-t", r.fields.get("oname"));
	}

	@Test
	void job02CountPackDirectAndToEveryProject() throws Exception {
		// total_service_num is the last total a pass sets
		Predicate<Received> counted = x -> !Integer.valueOf(0).equals(x.fields.get("total_service_num"));
		Received r = pack("KubeMasterCountPack", 1001, counted);
		// The 4 pods are web-a, web-b, legacy-x and db-0. There are 5 containers because legacy-x
		// has two, and each of them adds one to busybox:1's 2. total_host_num is nodes n1 and n2,
		// and total_service_num is the one service, web.
		assertEquals("total_pod_num=4 total_container_num=5 total_host_num=2 total_service_num=1 "
				+ "image_count={nginx:1=2, busybox:1=2, pg:15=1}", pick(r.fields,
						"total_pod_num total_container_num total_host_num total_service_num image_count"));
		// heap_total is decoded as a Long (value type 2), hence the cast.
		assertTrue((Long) r.fields.get("heap_total") > 0);
		// The copy sent to project 2001 still carries the agent's own pcode 1001 as agentPcode.
		assertEquals(1001, pack("KubeMasterCountPack", 2001, counted).agentPcode);
	}

	@Test
	void job03StatPack() throws Exception {
		Received r = pack("KubeMasterStatPack", 1001, x -> x.fields.containsKey("total_capacity_memory"));
		// running_pod 3 leaves out db-0, which is Pending; alloctable_cpu 7800.0 is n1's and n2's
		// 3900m added.
		assertEquals("total_pod_num=4 running_pod=3 alloctable_cpu=7800.0",
				pick(r.fields, "total_pod_num running_pod alloctable_cpu"));
		assertTrue(r.fields.get("node_agents") instanceof List);
	}

	@Test
	void job04ClusterAndNamespaceStatistics() throws Exception {
		Received c = pack("kube_stat", 1001, x -> x.fields.get("total_capacity_memory") != null);
		// Running containers 4 are web, web, first and second, and pg is the waiting one.
		// desired_pod 4 is the replicas of web-new, web-old, db and legacy: 2+0+1+1.
		// total_request_cpu 500 is 250m each from web-a and web-b, without db-0's 1 cpu.
		// total_limit_memory is two 512Mi limits, 2 x 536870912. total_available_cpu 7300.0 is the
		// 7800 allocatable minus the 500 requested.
		assertEquals("running_pod=3 pending_pod=1 running_containers=4 waiting_containers=1 nodes=2 ready_node=2 "
				+ "desired_pod=4 total_request_cpu=500 total_limit_memory=1073741824 total_available_cpu=7300.0",
				pick(c.fields, "running_pod pending_pod running_containers waiting_containers nodes ready_node "
						+ "desired_pod total_request_cpu total_limit_memory total_available_cpu"));
		// The shop figures alone, sent to 2001: running_pod 2 and request_cpu 500 are web-a and
		// web-b, and desired_pod 2 is web-new's 2 plus web-old's 0.
		assertEquals("running_pod=2 nodes=2 desired_pod=2 total_request_cpu=500",
				pick(pack("kube_stat", 2001, x -> true).fields, "running_pod nodes desired_pod total_request_cpu"));
	}

	@Test
	void job05PodGroupsTheNewerReplicaSetIsNew() throws Exception {
		// Both ReplicaSets belong to Deployment web; web-new, with the later creationTimestamp, is
		// expected as isNew=y and web-old as isNew=n.
		Received n = pack("kube_pod_stat", 2001, tag("isNew", "y"));
		assertEquals("kind=Deployment name=web", pick(n.tags, "kind name"));
		assertEquals("running_pod=2 desired_pod=2 available_pod=2 request_cpu=500",
				pick(n.fields, "running_pod desired_pod available_pod request_cpu"));
		// web-old has spec.replicas 0, so its group wants no pods.
		assertEquals(0L, pack("kube_pod_stat", 2001, tag("isNew", "n")).fields.get("desired_pod"));
		Received c = pack("kube_pod_stat", 1001, tag("kind", "cluster").and(x -> !x.fields.get("desired_pod").equals(0L)));
		// available_pod 3 is web-new's 2 plus legacy's 1 availableReplicas.
		assertEquals("running_pod=3 pending_pod=1 desired_pod=4 available_pod=3 request_cpu=500",
				pick(c.fields, "running_pod pending_pod desired_pod available_pod request_cpu"));
	}

	@Test
	void job06NodesClusterViewAndPerNamespace() throws Exception {
		// The n2 pack to 2001 carries n2's labels as tags and the hash of the node name as onode.
		Received n = pack("kube_node", 2001, tag("onodeName", "n2"));
		assertEquals(HashUtil.hash("n2"), n.onode);
		assertEquals("db", n.tags.get("tier"));
		// pods 2 are web-b and legacy-x, so both namespaces count even in the pack to shop's
		// project, and db-0 has no nodeName. request_cpu 250 is web-b's alone, and capacityCpu
		// prints cpu 4 as a floating value.
		assertEquals("status=Ready unschedulable=false pods=2 request_cpu=250 alloctable_cpu=3900 capacityCpu=4.0",
				pick(n.fields, "status unschedulable pods request_cpu alloctable_cpu capacityCpu"));
		// n1 runs no pod of ops: a pack of it to 1001 is the cluster view
		assertEquals(1L, pack("kube_node", 1001, tag("onodeName", "n1")).fields.get("pods"));
	}

	@Test
	void job07Hpa() throws Exception {
		Received r = pack("kube_hpa_stat", 2001, x -> true);
		assertEquals("namespace=shop name=web targetKind=Deployment targetName=web",
				pick(r.tags, "namespace name targetKind targetName"));
		// Straight from the HPA's spec and status; currentCpuUtilization is the 35 of its cpu
		// Resource metric.
		assertEquals("minReplicas=2 maxReplicas=5 currentReplicas=2 desiredReplicas=3 currentCpuUtilization=35",
				pick(r.fields, "minReplicas maxReplicas currentReplicas desiredReplicas currentCpuUtilization"));
	}

	@Test
	void job08FreshOomKillCountedDespiteAStaleOne() throws Exception {
		assertEquals("oom=1 oomPods=legacy-x oomContainers=second oomContainerIds=c2", pick(
				pack("kube_oom_stat", 1001, x -> true).fields, "oom oomPods oomContainers oomContainerIds"));
		// The fresh kill also gives an event pack, tagged with its namespace, pod and container.
		Received e = pack("kube_oom_event", 1001, x -> true);
		assertEquals("namespace=ops podname=legacy-x containerName=second",
				pick(e.tags, "namespace podname containerName"));
	}

	@Test
	void job09Events() throws Exception {
		Received r = pack("kube_event_stat", 2001, x -> true);
		// Warning 5 is e1's count 3 plus e2's count 2, both in shop, so the pack goes to 2001.
		assertEquals("namespace=shop Warning=5", pick(r.tags, "namespace") + " " + pick(r.fields, "Warning"));
	}

	@Test
	void job10PendingPodAndItsContainers() throws Exception {
		// db-0 is Pending with no node; its owner shows as a StatefulSet=db tag, and its one
		// container pg in containerNames.
		assertEquals("podName=db-0 namespace=ops StatefulSet=db containerNames=pg",
				pick(pack("kube_pending_pod", 1001, x -> true).tags, "podName namespace StatefulSet containerNames"));
		Received c = pack("kube_pending_container", 1001, x -> true);
		assertEquals("name=pg podName=db-0", pick(c.tags, "name podName"));
		// memory_request keeps the spec's text 1Gi rather than bytes, and state and reason come
		// from the container's waiting state.
		assertEquals("cpu_request=1 memory_request=1Gi state=waiting reason=ContainerCreating",
				pick(c.fields, "cpu_request memory_request state reason"));
	}

	@Test
	void job11ServicesAndServicePodMapping() throws Exception {
		// servicePort lists the service port 80, not targetPort 8080; selector prints as app=web.
		Received s = pack("kube_service", 2001, x -> true);
		assertEquals("serviceName=web serviceUid=svc-web clusterIP=10.96.0.10 selector=app=web servicePort=[80]",
				pick(s.tags, "serviceName serviceUid clusterIP selector") + " " + pick(s.fields, "servicePort"));
		// The service-to-pod mapping goes to both projects, and podUid holds one list per service,
		// here web's pods pa and pb.
		for (long pcode : new long[] { 1001, 2001 }) {
			assertEquals("serviceUid=[svc-web] podUid=[[pa, pb]]",
					pick(pack("kube_service_pod_mapping", pcode, x -> true).fields, "serviceUid podUid"));
		}
	}

	@Test
	void job12VolumeClaimsAndVolumes() throws Exception {
		// pvcRequestedStorage is 10Gi in bytes: 10 x 2^30 = 10737418240.
		assertEquals("pvcName=data pvcVolumeName=pv1 pvcRequestedStorage=10737418240",
				pick(pack("kube_pvc", 2001, x -> true).tags, "pvcName pvcVolumeName pvcRequestedStorage"));
		// PersistentVolume pv1 has no namespace, yet its pack reaches both 1001 and 2001; its
		// claimRef to shop/data gives pvRefClaimName.
		for (long pcode : new long[] { 1001, 2001 }) {
			Received v = pack("kube_pv", pcode, x -> true);
			assertEquals("pvName=pv1 pvType=hostPath path=/data pvCapacity=10737418240 pvRefClaimName=data",
					pick(v.tags, "pvName pvType path pvCapacity") + " " + pick(v.fields, "pvRefClaimName"));
		}
	}

	@Test
	void job13IngressesAndIngressServiceMapping() throws Exception {
		// host holds one entry per rule and backend names one inner list per rule: rule shop.test,
		// path /, service web.
		Received i = pack("kube_ingress", 2001, x -> true);
		assertEquals("ingressName=web host=[shop.test] backendServiceName=[[web]] backendServiceUid=[[svc-web]]",
				pick(i.tags, "ingressName") + " " + pick(i.fields, "host backendServiceName backendServiceUid"));
		// The mapping resolves the backend service name web to its uid svc-web.
		assertEquals("ingressUid=[ing-web] serviceUid=[[svc-web]]",
				pick(pack("kube_ingress_service_mapping", 1001, x -> true).fields, "ingressUid serviceUid"));
	}

	@Test
	void job14ContainerLabelsPerNamespace() throws Exception {
		// ParamPack 501 holds one map per container of shop, web-a's first and then web-b's.
		List<?> data = (List<?>) pack("ParamPack", 2001, x -> x.id == 501).fields.get("data");
		assertEquals(2, data.size());
		// container is the full containerID with its runtime prefix, beside the pod's label app.
		assertEquals("container=containerd://ca app=web namespace=shop podName=web-a containerName=web",
				pick((Map<?, ?>) data.get(0), "container app namespace podName containerName"));
	}

	@Test
	void job15EntitiesAndClusterVersion() throws Exception {
		// Both projects get the same entities and version, with every namespace listed, and
		// namespaceProjects naming only shop, the one bound namespace.
		for (long pcode : new long[] { 1001, 2001 }) {
			assertEquals("namespaces=shop,ops namespaceProjects=shop deployments=web replicasets=web-new,web-old "
					+ "statefulsets=db replicationcontrollers=legacy services=web ingress=web cronjobs=report jobs=report-1",
					pick(pack("kube_entities", pcode, x -> true).fields, "namespaces namespaceProjects deployments "
							+ "replicasets statefulsets replicationcontrollers services ingress cronjobs jobs"));
			assertEquals("v1.25.0-stub", pack("kube_cluster", pcode, x -> true).fields.get("kubeClusterVersion"));
		}
	}

	@Test
	void job16NodeAgentPingedWhileConnected() throws Exception {
		// Plays a node agent by connecting to the port given as master_agent_port.
		try (Socket s = new Socket("127.0.0.1", agentPort)) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			// The handshake as written here: an int oid, then the node's name in writeUTF form.
			out.writeInt(4242);
			out.writeUTF("node-t");
			out.flush();
			// Waits for the ParamPack id 1 sent for this node, still inside the try so the socket
			// is open.
			pack("ParamPack", 2001, x -> x.id == 1 && x.oid == 4242);
		}
		// After the close, polls up to 100 x 50 ms = 5 s for the table to drop oid 4242.
		for (int i = 0; i < 100 && NodeAgentTable.getInstance().getAllNodes().get(4242) != null; i++) {
			Thread.sleep(50);
		}
		assertNull(NodeAgentTable.getInstance().getAllNodes().get(4242), "dropped when its connection closed");
	}
}
