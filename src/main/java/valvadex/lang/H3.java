package valvadex.lang;

/**
 * A handler that takes 3 values.
 */
public interface H3<A, B, C> {
	/**
	 * May throw any exception, checked ones included.
	 */
	void process(A a, B b, C c) throws Exception;
}
