package valvadex.agent;

import valvadex.util.HashUtil;

/**
 * Who the agent's packs belong to: the project (pcode setting) and the agent itself, whose OID is
 * the hash of its oname.
 */
public class SecurityMaster {
	private static SecurityMaster instance;

	public long PCODE;
	public int OID;

	public static final synchronized SecurityMaster getInstance() {
		if (instance == null) {
			instance = new SecurityMaster();
		}
		return instance;
	}

	private SecurityMaster() {
		// Reads Configure first, so the settings file is loaded before PCODE and OID are taken.
		Configure conf = Configure.getInstance();
		PCODE = conf.pcode;
		// The same oname always gives the same OID, across restarts too.
		OID = HashUtil.hash(conf.oname);
	}
}
