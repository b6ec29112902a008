/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.util;

public class StringUtils {

	/** Replaces every occurrence of token in s. */
	public static String replace(String s, String token, String replacement) {
		return s.replace(token, replacement);
	}

	private StringUtils() {
	}
}
