/*
 * Puts the agent's configured name and the JVM's start time into each count pack.
 */
package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;

import valvadex.agent.Configure;
import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.KubeMasterCountPack;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.TextValue;

/**
 * The agent's name and the time it started.
 */
public class AgentInfo implements ICounterTask {
	public void process(KubeMasterCountPack pack) {
		pack.put("oname", new TextValue(Configure.getInstance().oname));
		// The start time is in epoch milliseconds from the runtime bean, so the same value repeats
		// on every tick.
		pack.put("start_time", new DecimalValue(ManagementFactory.getRuntimeMXBean().getStartTime()));
	}
}
