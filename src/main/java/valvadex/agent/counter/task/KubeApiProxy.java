package valvadex.agent.counter.task;

import valvadex.util.StringIntLinkedMap;

/**
 * The cluster totals that StatisticsExecutingManagerEx publishes on each pass, for the count pack.
 */
public class KubeApiProxy {
	private static KubeApiProxy instance;

	/**
	 * These stay 0 until the first pass publishes them.
	 */
	public int total_pod_num;
	public int total_container_num;
	public int total_host_num;
	public int total_service_num;
	/**
	 * Image -> count; starts empty.
	 */
	public StringIntLinkedMap imageCnt = new StringIntLinkedMap();

	public static final synchronized KubeApiProxy getInstance() {
		if (instance == null) {
			instance = new KubeApiProxy();
		}
		return instance;
	}
}
