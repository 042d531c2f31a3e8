package com.galvedor.text;

/**
 * A malformed tag in the text of a KString.
 */
public class KStringParseException extends KStringException {
	private static final long serialVersionUID = 1L;
	private static final int LINE_WIDTH = 60;
	
	private final String input;
	private final int position;
	
	public KStringParseException(String what, String input, int position) {
		super(what + " at position " + position);
		this.input = input;
		this.position = position;
	}
	
	/**
	 * Returns the input parsed so far in lines of fixed width, with a line marking the failure under the last
	 * one.
	 */
	public String getFixedCharacterOutput() {
		String parsed = input.substring(0, Math.min(position + 1, input.length())).replace('\n', ' ');
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parsed.length(); i += LINE_WIDTH) {
			sb.append(parsed, i, Math.min(i + LINE_WIDTH, parsed.length())).append('\n');
		}
		// The start of the last line: a position at the end of the input stands just past it.
		int lastLine = Math.max(parsed.length() - 1, 0) / LINE_WIDTH * LINE_WIDTH;
		return sb.append(" ".repeat(position - lastLine)).append("^ ").append(getMessage()).toString();
	}
}
