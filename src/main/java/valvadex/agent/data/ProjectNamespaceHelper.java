package valvadex.agent.data;

import java.util.LinkedHashSet;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.Pack;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

/**
 * Routes packs to projects: namespace_projects binds namespaces to project pcodes ("ns=pcode"
 * pairs, comma separated); a namespace that is not bound belongs to the agent's own project.
 */
public class ProjectNamespaceHelper {
	private static ProjectNamespaceHelper instance;

	/**
	 * namespace -> pcode of the project it is bound to.
	 */
	public final StringKeyLinkedMap<Long> projects = new StringKeyLinkedMap<Long>();

	public static final synchronized ProjectNamespaceHelper getInstance() {
		if (instance == null) {
			instance = new ProjectNamespaceHelper();
		}
		return instance;
	}

	private ProjectNamespaceHelper() {
		// For example, "shop=1001, web=1002" binds shop to 1001 and web to 1002; spaces around
		// names and numbers are trimmed.
		for (String pair : StringUtil.split(Configure.getInstance().namespace_projects, ",")) {
			String[] nsPcode = StringUtil.split(pair, "=");
			// A pcode that isn't a number throws NumberFormatException here, out of getInstance.
			projects.put(nsPcode[0].trim(), Long.parseLong(nsPcode[1].trim()));
		}
	}

	/**
	 * Sends the pack to the project the namespace is bound to, or else to the agent's project.
	 */
	public void send(String namespace, Pack pack) {
		Long pcode = projects.get(namespace);
		// A namespace that isn't bound goes to the agent's own project (the pcode setting).
		pack.pcode = pcode != null ? pcode : SecurityMaster.getInstance().PCODE;
		DataPackSender.send(pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
	}

	/**
	 * Sends the pack once to every bound project, each time with that project's pcode.
	 */
	public void sendAll(Pack pack) {
		// A set, so two namespaces bound to the same pcode send only once to it; nothing is sent
		// when nothing is bound. Afterwards the pack keeps the last pcode set.
		LinkedHashSet<Long> pcodes = new LinkedHashSet<Long>();
		for (String namespace : projects.keyArray()) {
			pcodes.add(projects.get(namespace));
		}
		for (long pcode : pcodes) {
			pack.pcode = pcode;
			DataPackSender.send(pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
		}
	}
}
