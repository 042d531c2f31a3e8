package com.galvedor.barcode;

/**
 * A barcode that cannot be made: data that its format refuses, or a barcode URN that cannot be made.
 */
public class BarcodeException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public BarcodeException(String message) {
		super(message);
	}
	
	public BarcodeException(String message, Throwable cause) {
		super(message, cause);
	}
}
