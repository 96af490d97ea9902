package valvadex.lang.ref;

/**
 * A mutable int that an anonymous class can count into.
 */
public class INT {
	/**
	 * Starts at 0 and has no lock of its own.
	 */
	public int value;
}
