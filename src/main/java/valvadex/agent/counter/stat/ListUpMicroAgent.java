package valvadex.agent.counter.stat;

import valvadex.agent.counter.IStatTask;
import valvadex.agent.master.NodeAgentTable;
import valvadex.lang.pack.KubeMasterStatPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.IntKeyLinkedMap;

/**
 * Puts the node agents connected to this master agent into the stat pack, each as its oid and
 * oname.
 */
public class ListUpMicroAgent implements IStatTask {
	public void process(KubeMasterStatPack pack) {
		// This is the live table, which node agent threads add to and remove from, so the list
		// holds whatever is in it at this moment.
		IntKeyLinkedMap<MapValue> nodes = NodeAgentTable.getInstance().getAllNodes();
		ListValue agents = new ListValue();
		for (int oid : nodes.keyArray()) {
			agents.add(nodes.get(oid));
		}
		// An empty table still puts an empty list under node_agents.
		pack.put("node_agents", agents);
	}
}
