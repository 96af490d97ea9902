package valvadex.agent.counter;

import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.lang.H2;
import valvadex.lang.pack.KubeMasterStatPack;
import valvadex.lang.value.Value;

/**
 * Puts every perf value of KubernetesAPIHelper into the stat pack, under its lower-cased key.
 */
public class AllResourcesInfo implements IStatTask {
	public void process(final KubeMasterStatPack pack) throws Exception {
		// The empty prefix matches every key, so all perf values go in. Keys that differ only in
		// case end up under one key, and the last one put wins.
		KubernetesAPIHelper.getInstance().searchPerfValues("", new H2<String, Value>() {
			public void process(String key, Value value) {
				pack.put(key.toLowerCase(), value);
			}
		});
	}
}
