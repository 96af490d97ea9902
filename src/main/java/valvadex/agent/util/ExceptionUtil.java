package valvadex.agent.util;

/**
 * Prints a failure's stack trace.
 */
public class ExceptionUtil {

	/**
	 * This prints to standard error, while Logger prints to standard output.
	 */
	public static void printStack(Throwable t) {
		t.printStackTrace();
	}
}
