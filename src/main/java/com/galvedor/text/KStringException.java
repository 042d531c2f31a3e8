package com.galvedor.text;

/**
 * A KString that cannot be made.
 */
public class KStringException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public KStringException(String message) {
		super(message);
	}
}
