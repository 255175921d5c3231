package com.evmefen.wa.util;

/**
 * Appends text to XML being built, escaping the characters that XML reserves.
 */
public class Xml {

	public static void appendXmlChar(StringBuffer sb, char c) {
		switch (c) {
		case '&':
			sb.append("&amp;");
			break;
		case '<':
			sb.append("&lt;");
			break;
		case '>':
			sb.append("&gt;");
			break;
		default:
			sb.append(c);
		}
	}

	public static void appendXmlText(StringBuffer sb, String s) {
		for (int j = 0; j < s.length(); j++)
			appendXmlChar(sb, s.charAt(j));
	}

	/**
	 * Escapes as text, and also the quote character that delimits the value.
	 */
	public static void appendXmlAttributeValue(StringBuffer sb, String s, char quote) {
		for (int j = 0; j < s.length(); j++) {
			char c = s.charAt(j);
			if (c == quote)
				sb.append(c == '"' ? "&quot;" : "&apos;");
			else
				appendXmlChar(sb, c);
		}
	}
}
