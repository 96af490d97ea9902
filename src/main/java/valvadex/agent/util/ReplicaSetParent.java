package valvadex.agent.util;

/**
 * The owner (kind and name) of a ReplicaSet.
 */
public class ReplicaSetParent {
	public String name;
	/**
	 * Both stay null until a caller sets them.
	 */
	public String parentName;
	public String parentKind;

	public ReplicaSetParent(String name) {
		this.name = name;
	}
}
