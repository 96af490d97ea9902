package valvadex.lang;

/**
 * A handler that takes 2 values.
 */
public interface H2<A, B> {
	/**
	 * May throw any exception, checked ones included.
	 */
	void process(A a, B b) throws Exception;
}
