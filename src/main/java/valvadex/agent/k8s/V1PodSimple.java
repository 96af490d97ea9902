package valvadex.agent.k8s;

import io.kubernetes.client.openapi.models.V1Pod;

/**
 * What is kept of a pod: its namespace, name, uid and node.
 */
public class V1PodSimple {
	public String namespace;
	public String name;
	public String uid;
	public String nodeName;

	public V1PodSimple(V1Pod pod) {
		namespace = pod.getMetadata().getNamespace();
		name = pod.getMetadata().getName();
		uid = pod.getMetadata().getUid();
		// nodeName is null until the pod is scheduled to a node.
		nodeName = pod.getSpec().getNodeName();
	}
}
