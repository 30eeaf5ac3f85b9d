package org.braranor.mbc;

import java.util.Vector;

/**
 * String helpers in the CLDC style, without String.split or regular expressions.
 */
public final class StringUtil {
	/**
	 * The pieces of s between the separators. An empty piece in the middle stays; an empty last
	 * piece, as after a final separator, is dropped.
	 */
	public static String[] split(String s, String separator)
	{
		Vector pieces = new Vector();
		int start = 0, p;
		while ((p = s.indexOf(separator, start)) >= 0) {
			pieces.addElement(s.substring(start, p));
			start = p + separator.length();
		}
		if (start < s.length()) pieces.addElement(s.substring(start));
		String result[] = new String[pieces.size()];
		pieces.copyInto(result);
		return result;
	}

	public static boolean isDigit(char c)
	{
		return c >= '0' && c <= '9';
	}

	/**
	 * Replaces every occurrence of from in b with to, going on after the inserted text.
	 */
	public static void replace(StringBuffer b, String from, String to)
	{
		replace(b, from, to, false);
	}

	/**
	 * Like replace, but only where from stands as a whole word: no letter, digit, '$', '%' or '_'
	 * next to it.
	 */
	public static void replaceWord(StringBuffer b, String from, String to)
	{
		replace(b, from, to, true);
	}

	private static void replace(StringBuffer b, String from, String to, boolean word)
	{
		int p = 0;
		while ((p = b.toString().indexOf(from, p)) >= 0) {
			int q = p + from.length();
			if (word && ((p > 0 && isWordChar(b.charAt(p - 1))) || (q < b.length() && isWordChar(b.charAt(q))))) {
				p++;
				continue;
			}
			b.delete(p, q);
			b.insert(p, to);
			p += to.length();
		}
	}

	private static boolean isWordChar(char c)
	{
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || isDigit(c) || "$%_".indexOf(c) >= 0;
	}
}
