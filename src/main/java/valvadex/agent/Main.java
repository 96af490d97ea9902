package valvadex.agent;

import io.kubernetes.client.openapi.Configuration;
import io.kubernetes.client.util.Config;

import valvadex.agent.counter.CountingExecutingManager;
import valvadex.agent.master.NodeAgentTable;

/**
 * Starts the master agent: reads the settings, points client-java at the cluster (KUBECONFIG,
 * ~/.kube/config or in-cluster), opens the node agent port and starts the counter thread.
 */
public class Main {
	public static void main(String[] args) throws Exception {
		Configure conf = Configure.getInstance();
		Logger.println("Main", "oname=" + conf.oname + " server=" + conf.server_host + ":" + conf.server_port);
		// This must come before anything lists the cluster: the no-argument CoreV1Api, AppsV1Api
		// and other API classes use this default client.
		Configuration.setDefaultApiClient(Config.defaultClient());
		// Binds master_agent_port and starts the accept thread; a port in use ends main with
		// IllegalStateException.
		NodeAgentTable.getInstance();
		// The counter thread is a daemon, so the JVM lives as long as this waits for it.
		CountingExecutingManager.getInstance().join();
	}
}
