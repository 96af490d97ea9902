package valvadex.agent.util;

/**
 * The owner (kind and name) of a Job.
 */
public class JobParent {
	public String name;
	public String parentName;
	public String parentKind;

	/**
	 * parentName and parentKind stay null until set.
	 */
	public JobParent(String name) {
		this.name = name;
	}
}
