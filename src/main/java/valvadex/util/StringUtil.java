/*
 * Static text helpers: join and split on a literal separator, change the case of the first
 * character, and treat null as empty.
 */
package valvadex.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {
	public static String join(String sep, String[] values) {
		return String.join(sep, values);
	}

	/**
	 * Splits on the literal separator and drops empty pieces: split("a//b//", "//") is [a, b].
	 */
	public static String[] split(String text, String sep) {
		List<String> pieces = new ArrayList<String>();
		int from = 0;
		// The <= lets the last piece be taken, because when no separator is left, at becomes the
		// text's length. Tracing a//b//: a and b are added, then at 6 equals from 6, so nothing is
		// added and from becomes 8, which ends the loop.
		while (from <= text.length()) {
			int at = text.indexOf(sep, from);
			if (at < 0) {
				at = text.length();
			}
			// A separator at the start, two in a row, or one at the end each leave an empty piece,
			// which this skips.
			if (at > from) {
				pieces.add(text.substring(from, at));
			}
			from = at + sep.length();
		}
		return pieces.toArray(new String[0]);
	}

	/**
	 * Null and empty texts come back as they are, here and in upperFirst.
	 */
	public static String lowerFirst(String text) {
		return isEmpty(text) ? text : Character.toLowerCase(text.charAt(0)) + text.substring(1);
	}

	public static String upperFirst(String text) {
		return isEmpty(text) ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}

	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	public static String nullToEmpty(String text) {
		return text == null ? "" : text;
	}
}
