/*
 * Copies the cluster totals last published in KubeApiProxy into each count pack, with the
 * per-image container counts as one map.
 */
package valvadex.agent.counter.task;

import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.KubeMasterCountPack;
import valvadex.lang.value.IntValue;
import valvadex.lang.value.MapValue;

/**
 * The pod, container, host and service totals of KubeApiProxy, and its containers per image.
 */
public class ContainerInfo implements ICounterTask {
	public void process(KubeMasterCountPack pack) {
		KubeApiProxy proxy = KubeApiProxy.getInstance();
		pack.put("total_pod_num", new IntValue(proxy.total_pod_num));
		pack.put("total_container_num", new IntValue(proxy.total_container_num));
		pack.put("total_host_num", new IntValue(proxy.total_host_num));
		pack.put("total_service_num", new IntValue(proxy.total_service_num));
		MapValue images = new MapValue();
		// Builds a new map each tick from imageCnt's keys, so an image missing from imageCnt is
		// also missing from image_count.
		for (String image : proxy.imageCnt.keyArray()) {
			images.put(image, new IntValue(proxy.imageCnt.get(image)));
		}
		pack.put("image_count", images);
	}
}
