package valvadex.lang;

/**
 * A handler that takes 1 value.
 */
public interface H1<A> {
	/**
	 * May throw any exception, checked ones included. TimeIntervalUtil.run passes epoch
	 * milliseconds.
	 */
	void process(A a) throws Exception;
}
