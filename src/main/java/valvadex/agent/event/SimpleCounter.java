package valvadex.agent.event;

/**
 * A thread-safe count that tells how much was added since it was last asked.
 */
public class SimpleCounter {
	private long count;
	private long last;

	public synchronized void add() {
		count++;
	}

	/**
	 * The number added since the previous call.
	 */
	public synchronized long diff() {
		// For example, after 3 adds diff gives 3, then 0 until the next add.
		long diff = count - last;
		last = count;
		return diff;
	}
}
