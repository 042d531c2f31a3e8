package com.galvedor.nio;

import java.io.IOException;

/**
 * A WebSocket connection that fails, with a message that says it all.
 */
public class WebSocketException extends IOException {
	private static final long serialVersionUID = 1L;
	
	public WebSocketException(String message, Throwable cause) {
		super(message, cause);
	}
}
