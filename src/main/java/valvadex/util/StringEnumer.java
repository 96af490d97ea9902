/*
 * A one-pass text cursor. StringKeyLinkedMap.keys returns one over copied keys.
 */
package valvadex.util;

public interface StringEnumer {
	boolean hasMoreElements();

	String nextString();
}
