package valvadex.agent.data;

import io.kubernetes.client.openapi.models.V2HorizontalPodAutoscaler;
import io.kubernetes.client.openapi.models.V2HorizontalPodAutoscalerStatus;
import io.kubernetes.client.openapi.models.V2MetricStatus;

import valvadex.lang.pack.TagCountPack;

/**
 * The state of one HorizontalPodAutoscaler (autoscaling/v2).
 */
public class Hpa {
	public String namespace;
	public String name;
	public String targetKind;
	public String targetName;
	public long minReplicas;
	public long maxReplicas;
	public long currentReplicas;
	public long desiredReplicas;
	/** null when the HPA reports no cpu utilization */
	public Integer currentCpuUtilization;

	/**
	 * Reads the HPA; minReplicas defaults to 1 as in Kubernetes, and the status counts stay 0
	 * until the controller has reported them.
	 */
	public Hpa(V2HorizontalPodAutoscaler hpa) {
		namespace = hpa.getMetadata().getNamespace();
		name = hpa.getMetadata().getName();
		targetKind = hpa.getSpec().getScaleTargetRef().getKind();
		targetName = hpa.getSpec().getScaleTargetRef().getName();
		// An unset minReplicas reads as 1, the Kubernetes default.
		minReplicas = hpa.getSpec().getMinReplicas() == null ? 1 : hpa.getSpec().getMinReplicas();
		// maxReplicas is required in an autoscaling/v2 spec, so it is unboxed without a null
		// check.
		maxReplicas = hpa.getSpec().getMaxReplicas();
		V2HorizontalPodAutoscalerStatus status = hpa.getStatus();
		if (status == null) {
			return;
		}
		// currentReplicas may be absent from a written status; it then stays 0.
		if (status.getCurrentReplicas() != null) {
			currentReplicas = status.getCurrentReplicas();
		}
		// desiredReplicas is required in a written status, so it is unboxed without a null check.
		desiredReplicas = status.getDesiredReplicas();
		if (status.getCurrentMetrics() != null) {
			for (V2MetricStatus m : status.getCurrentMetrics()) {
				// Only resource metrics named cpu count, and if several match the last one wins.
				// An unset averageUtilization leaves the field null.
				if (m.getResource() != null && "cpu".equals(m.getResource().getName())) {
					currentCpuUtilization = m.getResource().getCurrent().getAverageUtilization();
				}
			}
		}
	}

	/**
	 * Namespace, name and target as tags; the replica counts and cpu utilization as fields.
	 */
	public void populate(TagCountPack pack) {
		pack.putTag("namespace", namespace);
		pack.putTag("name", name);
		pack.putTag("targetKind", targetKind);
		pack.putTag("targetName", targetName);
		pack.put("minReplicas", minReplicas);
		pack.put("maxReplicas", maxReplicas);
		pack.put("currentReplicas", currentReplicas);
		pack.put("desiredReplicas", desiredReplicas);
		// Without a cpu utilization the field is left out, rather than sent as 0.
		if (currentCpuUtilization != null) {
			pack.put("currentCpuUtilization", currentCpuUtilization);
		}
	}
}
