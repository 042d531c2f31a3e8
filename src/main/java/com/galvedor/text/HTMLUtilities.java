package com.galvedor.text;

/**
 * Utilities for HTML text.
 */
public class HTMLUtilities {
	
	private HTMLUtilities() {
	}
	
	/**
	 * HTML-escapes the characters {@code & < > "}.
	 *
	 * @param lineBreaks true to turn line breaks into {@code <br>} as well.
	 */
	public static String escapeString(String text, boolean lineBreaks) {
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&' -> sb.append("&amp;");
				case '<' -> sb.append("&lt;");
				case '>' -> sb.append("&gt;");
				case '"' -> sb.append("&quot;");
				case '\n' -> sb.append(lineBreaks ? "<br>" : "\n");
				default -> sb.append(c);
			}
		}
		return sb.toString();
	}
}
