/*
 * Builds bare Kubernetes model objects in code, with no API server, and checks
 * KubernetesAPIHelper's Pending check and how PodStat names and tags pod groups.
 */
package valvadex.agent.counter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1OwnerReference;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodStatus;
import io.kubernetes.client.openapi.models.V1ReplicaSet;

import java.time.OffsetDateTime;

import org.junit.jupiter.api.Test;

import valvadex.agent.util.KubernetesAPIHelper;

/** The pod rules of the statistics: stuck in Pending, and the pod group a pod or controller is in. */
class PodRulesTest {
	/**
	 * A pod with only a phase and a creationTimestamp minutesOld minutes back.
	 */
	static V1Pod pod(String phase, int minutesOld) {
		return new V1Pod().metadata(new V1ObjectMeta().creationTimestamp(OffsetDateTime.now().minusMinutes(minutesOld)))
				.status(new V1PodStatus().phase(phase));
	}

	@Test
	void stuckInPendingOnlyWhenPendingForOverAMinute() {
		// Pending for 2 minutes counts as stuck; Pending just created, or Running for 2 minutes,
		// does not.
		assertTrue(KubernetesAPIHelper.checkIsPodStuckInPending(pod("Pending", 2)));
		assertFalse(KubernetesAPIHelper.checkIsPodStuckInPending(pod("Pending", 0)));
		assertFalse(KubernetesAPIHelper.checkIsPodStuckInPending(pod("Running", 2)));
	}

	/**
	 * Metadata in namespace shop with one owner reference of the given kind and name.
	 */
	static V1ObjectMeta meta(String name, String ownerKind, String owner) {
		return new V1ObjectMeta().namespace("shop").name(name)
				.addOwnerReferencesItem(new V1OwnerReference().kind(ownerKind).name(owner));
	}

	@Test
	void podWithItsReplicaSetAndReplicaSetsOfADeploymentUnderOneName() {
		V1ReplicaSet rsNew = new V1ReplicaSet().metadata(meta("web-new", "Deployment", "web"));
		V1ReplicaSet rsOld = new V1ReplicaSet().metadata(meta("web-old", "Deployment", "web"));
		// A pod owned by ReplicaSet web-new falls in web-new's own group, and a pod without owners
		// is grouped as namespace/Pod/name.
		assertEquals(PodStat.getPodGroup(rsNew), PodStat.getPodGroup(new V1Pod().metadata(meta("a", "ReplicaSet", "web-new"))));
		assertEquals("shop/Pod/solo", PodStat.getPodGroup(new V1Pod().metadata(new V1ObjectMeta().namespace("shop").name("solo"))));
		// The two ReplicaSets of Deployment web keep separate groups, yet after setGroup both
		// PodStats report kind Deployment and name web, and their tag sets print alike.
		assertNotEquals(PodStat.getPodGroup(rsNew), PodStat.getPodGroup(rsOld));
		PodStat a = new PodStat();
		PodStat b = new PodStat();
		a.setGroup(rsNew);
		b.setGroup(rsOld);
		assertEquals("shop Deployment web", a.getNamespace() + " " + a.getTags().getText("kind") + " " + a.getName());
		assertEquals(a.getTags().toString(), b.getTags().toString());
	}
}
