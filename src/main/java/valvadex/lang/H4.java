package valvadex.lang;

/**
 * A handler that takes 4 values.
 */
public interface H4<A, B, C, D> {
	/**
	 * May throw any exception, checked ones included.
	 */
	void process(A a, B b, C c, D d) throws Exception;
}
