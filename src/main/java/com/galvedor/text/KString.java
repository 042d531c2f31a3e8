package com.galvedor.text;

import java.util.ArrayList;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text of its type, PLAIN or HTML, that may hold tags in braces such as {@code {tt='app:/text/abc/1'}}: a
 * key, '=' and a quoted value, the reference to a text. {@code {{} stands for a literal '{'.
 * The third constructor argument allows more than one tag; without it a text may hold one tag at most.
 */
public class KString {
	
	public enum Type {
		PLAIN, HTML
	}
	
	private static final Pattern LINE_BREAK = Pattern.compile("<(br|p)(\\s[^>]*)?/?>", Pattern.CASE_INSENSITIVE);
	private static final Pattern MARKUP = Pattern.compile("<[^>]*>");
	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|nbsp|quot|amp|lt|gt);");
	
	/**
	 * A tag: its source form and the reference of its value.
	 */
	private record Tag(String source, String reference) {
	}
	
	private final Type type;
	/**
	 * The literal texts of the type (String) and the tags (Tag), in order.
	 */
	private final ArrayList<Object> parts = new ArrayList<>();
	
	public KString(Type type, String text) throws KStringException {
		this(type, text, false);
	}
	
	public KString(Type type, String text, boolean multipleTags) throws KStringException {
		this.type = type;
		StringBuilder literal = new StringBuilder();
		int tags = 0;
		for (int i = 0; i < text.length(); ) {
			char c = text.charAt(i);
			if (c != '{') {
				literal.append(c);
				i++;
			} else if (i + 1 < text.length() && text.charAt(i + 1) == '{') {
				literal.append('{');
				i += 2;
			} else {
				if (++tags > 1 && !multipleTags) {
					throw new KStringParseException("More than one tag", text, i);
				}
				parts.add(literal.toString());
				literal.setLength(0);
				i = parseTag(text, i);
			}
		}
		parts.add(literal.toString());
	}
	
	/**
	 * Parses the tag that starts at the brace at start, and returns the index after it.
	 */
	private int parseTag(String text, int start) throws KStringParseException {
		int i = skipSpaces(text, start + 1);
		int keyStart = i;
		while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_')) {
			i++;
		}
		if (i == keyStart) {
			throw new KStringParseException(i < text.length() ? "Missing tag key" : "Unterminated tag", text, i);
		}
		i = skipSpaces(text, i);
		if (i >= text.length() || text.charAt(i) != '=') {
			throw new KStringParseException(i < text.length() ? "Missing '=' in tag" : "Unterminated tag", text, i);
		}
		i = skipSpaces(text, i + 1);
		char quote = i < text.length() ? text.charAt(i) : 0;
		if (quote != '\'' && quote != '"') {
			throw new KStringParseException(i < text.length() ? "Missing quoted tag value" : "Unterminated tag", text, i);
		}
		int end = text.indexOf(quote, i + 1);
		if (end < 0) {
			throw new KStringParseException("Unterminated quote in tag", text, text.length());
		}
		String reference = text.substring(i + 1, end);
		i = skipSpaces(text, end + 1);
		if (i >= text.length() || text.charAt(i) != '}') {
			throw new KStringParseException(i < text.length() ? "Missing '}' of tag" : "Unterminated tag", text, i);
		}
		parts.add(new Tag(text.substring(start, i + 1), reference));
		return i + 1;
	}
	
	private static int skipSpaces(String text, int i) {
		while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
			i++;
		}
		return i;
	}
	
	/**
	 * Converts HTML to plain text: line breaks for {@code <br>} and {@code <p>}, other markup dropped and
	 * entities decoded, but for a numeric one that is no Unicode code point.
	 */
	private static String toPlain(String html) {
		String text = MARKUP.matcher(LINE_BREAK.matcher(html).replaceAll("\n")).replaceAll("");
		Matcher m = ENTITY.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String entity = m.group(1);
			String c = switch (entity) {
				case "nbsp" -> " ";
				case "quot" -> "\"";
				case "amp" -> "&";
				case "lt" -> "<";
				case "gt" -> ">";
				default -> {
					try {
						yield Character.toString(entity.charAt(1) == 'x' || entity.charAt(1) == 'X'
								? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1)));
					} catch (IllegalArgumentException x) {
						yield m.group(); // no Unicode code point: the entity stays as it stands
					}
				}
			};
			m.appendReplacement(sb, Matcher.quoteReplacement(c));
		}
		return m.appendTail(sb).toString();
	}
	
	/**
	 * Writes the parts as the type asked for: tags in their source form when raw, else by their text.
	 */
	private String write(Type as, boolean raw, Function<String, String> texts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			if (part instanceof Tag tag) {
				String text = texts != null ? texts.apply(tag.reference) : null;
				if (text == null) {
					text = tag.reference;
				}
				sb.append(raw ? tag.source : as == Type.HTML ? HTMLUtilities.escapeString(text, true) : text);
			} else {
				String text = (String) part;
				if (as != type) {
					text = as == Type.HTML ? HTMLUtilities.escapeString(text, true) : toPlain(text);
				}
				sb.append(raw ? text.replace("{", "{{") : text);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns the type-neutral raw form: the text as plain text with the tags in their source form.
	 */
	public String getRawString() {
		return getRawPLAINString();
	}
	
	public String getRawPLAINString() {
		return write(Type.PLAIN, true, null);
	}
	
	/**
	 * Returns the plain text with each tag rendered by its text.
	 *
	 * @param texts gives the text of a tag's reference; null, or a null text, renders the reference itself.
	 */
	public String getPLAINString(Function<String, String> texts) {
		return write(Type.PLAIN, false, texts);
	}
	
	public String getRawHTMLString() {
		return write(Type.HTML, true, null);
	}
	
	/**
	 * Returns the HTML text with each tag rendered by its text.
	 *
	 * @param texts gives the text of a tag's reference; null, or a null text, renders the reference itself.
	 */
	public String getHTMLString(Function<String, String> texts) {
		return write(Type.HTML, false, texts);
	}
}
