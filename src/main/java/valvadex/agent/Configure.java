/*
 * Loads the agent's settings into one shared instance whose public fields the rest of the agent
 * reads. getInstance makes the instance on its first call. The constructor reads the properties
 * file, then overwrites each field from its key. Each field's current value is passed as the
 * fallback, so a key that is absent leaves the default in place.
 */
package valvadex.agent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;

/**
 * The agent's settings, read from the properties file named by the system property valvadex.conf
 * (valvadex.conf in the working folder by default). A missing file or key keeps the default.
 */
public class Configure {
	private static Configure instance;

	public int count_interval = 5000;
	public long stat_interval = 60000;
	public boolean cluster_stat_enabled = true;
	public boolean collect_pod_stat_enabled = true;
	public boolean collect_pod_stat_cluster_enabled = true;
	public boolean collect_single_pod_enabled = false;
	public boolean debug = false;
	public long pcode = 0;
	public String oname;
	public String server_host = "127.0.0.1";
	public int server_port = 6600;
	public int master_agent_port = 6610;
	public String namespace_projects = "";

	/**
	 * Synchronized, so threads calling at the same time still build the instance and read the file
	 * only once.
	 */
	public static final synchronized Configure getInstance() {
		if (instance == null) {
			instance = new Configure();
		}
		return instance;
	}

	private Configure() {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(System.getProperty("valvadex.conf", "valvadex.conf"))) {
			p.load(in);
		} catch (IOException e) {
			Logger.println("Configure", "no settings file, defaults kept: " + e.getMessage());
		}
		// Numbers are parsed exactly as written. A value that is not a number throws
		// NumberFormatException out of the constructor, and so out of getInstance.
		count_interval = Integer.parseInt(p.getProperty("count_interval", String.valueOf(count_interval)));
		stat_interval = Long.parseLong(p.getProperty("stat_interval", String.valueOf(stat_interval)));
		cluster_stat_enabled = get(p, "cluster_stat_enabled", cluster_stat_enabled);
		collect_pod_stat_enabled = get(p, "collect_pod_stat_enabled", collect_pod_stat_enabled);
		collect_pod_stat_cluster_enabled = get(p, "collect_pod_stat_cluster_enabled", collect_pod_stat_cluster_enabled);
		collect_single_pod_enabled = get(p, "collect_single_pod_enabled", collect_single_pod_enabled);
		debug = get(p, "debug", debug);
		pcode = Long.parseLong(p.getProperty("pcode", String.valueOf(pcode)));
		// hostName() runs even when oname is set, because the default argument is computed before
		// getProperty is called.
		oname = p.getProperty("oname", hostName());
		server_host = p.getProperty("server_host", server_host);
		server_port = Integer.parseInt(p.getProperty("server_port", String.valueOf(server_port)));
		master_agent_port = Integer.parseInt(p.getProperty("master_agent_port", String.valueOf(master_agent_port)));
		namespace_projects = p.getProperty("namespace_projects", namespace_projects);
	}

	/**
	 * After trimming, only "true" in any letter case gives true. For example, " TRUE " gives true,
	 * while "yes" or "1" gives false.
	 */
	private static boolean get(Properties p, String key, boolean def) {
		return Boolean.parseBoolean(p.getProperty(key, String.valueOf(def)).trim());
	}

	private static String hostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			// UnknownHostException is an IOException, so a failed host name lookup ends up here.
			return "localhost";
		}
	}

	/**
	 * The file is read when the instance is made, so once getInstance has returned this returns at
	 * once.
	 */
	public void waitForInit() {
	}
}
