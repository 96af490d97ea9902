/*
 * Adds the agent JVM's own cpu load and heap figures to each count pack.
 */
package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;

import com.sun.management.OperatingSystemMXBean;

import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.KubeMasterCountPack;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.FloatValue;

/**
 * The agent process's cpu use in percent, and its heap used and total in bytes.
 */
public class SysInfo implements ICounterTask {
	public void process(KubeMasterCountPack pack) {
		OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		Runtime rt = Runtime.getRuntime();
		// getProcessCpuLoad gives a fraction from 0 to 1, or a negative value when it is
		// unavailable. Negatives become 0, and 0.25 becomes 25.0.
		pack.put("cpu", new FloatValue((float) (Math.max(0, os.getProcessCpuLoad()) * 100)));
		// Used heap is the committed heap minus its free part, so 512 MB total with 200 MB free
		// gives 312 MB.
		pack.put("heap_use", new DecimalValue(rt.totalMemory() - rt.freeMemory()));
		pack.put("heap_total", new DecimalValue(rt.totalMemory()));
	}
}
