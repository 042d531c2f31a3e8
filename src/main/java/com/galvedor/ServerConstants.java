package com.galvedor;

/**
 * Constants shared by the application server and its clients.
 */
public class ServerConstants {
	/**
	 * The WebSocket sub-protocols of the transaction connection, comma-separated.
	 */
	public static final String WS_PROTOCOLS = "galvedor.trans.1";
	
	private ServerConstants() {
	}
}
