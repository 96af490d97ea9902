package valvadex.agent.counter;

import io.kubernetes.client.common.KubernetesObject;

import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.lang.H1;

/**
 * Tells which project a Kubernetes object's statistics belong to: its namespace.
 */
public class ProjectHelper {
	private static ProjectHelper instance;

	public static final synchronized ProjectHelper getInstance() {
		if (instance == null) {
			instance = new ProjectHelper();
		}
		return instance;
	}

	public String parseProject(KubernetesObject object) {
		// This returns the namespace, not a pcode; an object with no namespace gives null.
		return object.getMetadata().getNamespace();
	}

	/**
	 * Hands each namespace that namespace_projects binds to a project.
	 */
	public void listProjects(H1<String> handler) throws Exception {
		// Only namespaces named in namespace_projects are handed; unbound namespaces are not.
		for (String namespace : ProjectNamespaceHelper.getInstance().projects.keyArray()) {
			handler.process(namespace);
		}
	}
}
