/*
 * Small string helpers for repeating a character, replacing every occurrence of a substring, and
 * stripping leading or trailing space characters only.
 */
package com.syretec.javusql;

public class Str {

	public static String fill(char c, int i) {
		// A zero or negative count gives "".
		if (i < 0)
			return "";
		StringBuilder b = new StringBuilder(i + 1);
		while (i > 0) {
			--i;
			b.append(c);
		}
		return b.toString();
	}

	public static String replace(String s, String pattern, String replacement) {
		int i = 0, pl = pattern.length(), rl = replacement.length();
		for (;;) {
			i = s.indexOf(pattern, i);
			if (i == -1)
				return s;
			s = s.substring(0, i) + replacement + s.substring(i + pl);
			// Searching resumes after the inserted text, so a replacement containing the pattern
			// is not replaced again. Replacing "a" with "aa" in "aba" gives "aabaa".
			i += rl;
		}
	}

	public static String trimLeft(String s) {
		int i, len = s.length();
		for (i = 0; i < len; i++)
			if (s.charAt(i) != ' ')
				break;
		if (i > 0)
			s = s.substring(i);
		return s;
	}

	public static String trimRight(String s) {
		int i = s.length();
		// Only ' ' is stripped, not tabs or other whitespace, and a string of only spaces gives
		// "".
		for (--i; i >= 0; --i)
			if (s.charAt(i) != ' ')
				break;
		if (i == s.length() - 1)
			return s;
		if (i < 0)
			return "";
		return s.substring(0, i + 1);
	}
}
