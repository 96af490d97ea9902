package valvadex.agent.counter;

import valvadex.lang.pack.KubeMasterStatPack;

/**
 * A task that puts its values into the stat pack of each stat interval.
 */
public interface IStatTask {
	/**
	 * Called with the stat pack of each stat interval; it may throw any Exception.
	 */
	void process(KubeMasterStatPack pack) throws Exception;
}
