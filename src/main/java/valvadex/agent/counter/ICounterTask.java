package valvadex.agent.counter;

import valvadex.lang.pack.KubeMasterCountPack;

/**
 * A task that puts its values into the count pack of each tick.
 */
public interface ICounterTask {
	/**
	 * Called with the count pack of each tick; it may throw any Exception.
	 */
	void process(KubeMasterCountPack pack) throws Exception;
}
