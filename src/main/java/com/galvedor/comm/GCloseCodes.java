package com.galvedor.comm;

import java.util.Map;

/**
 * WebSocket close codes: the standard ones, and the application server's own from 4000 on.
 */
public class GCloseCodes {
	/**
	 * The session is paused: the client may reconnect within the dorm time.
	 */
	public static final int PAUSED = 4000;
	public static final int LOGIN_REFUSED = 4001;
	public static final int UNKNOWN_SESSION = 4002;
	
	private static final Map<Integer, String> DESCRIPTIONS = Map.ofEntries(
			Map.entry(1000, "Normal closure"),
			Map.entry(1001, "Going away"),
			Map.entry(1002, "Protocol error"),
			Map.entry(1003, "Unsupported data"),
			Map.entry(1005, "No status received"),
			Map.entry(1006, "Abnormal closure"),
			Map.entry(1007, "Invalid payload data"),
			Map.entry(1008, "Policy violation"),
			Map.entry(1009, "Message too big"),
			Map.entry(1010, "Mandatory extension"),
			Map.entry(1011, "Internal server error"),
			Map.entry(1012, "Service restart"),
			Map.entry(1013, "Try again later"),
			Map.entry(1015, "TLS handshake failure"),
			Map.entry(PAUSED, "Session paused"),
			Map.entry(LOGIN_REFUSED, "Login refused"),
			Map.entry(UNKNOWN_SESSION, "Unknown or expired session"));
	
	private GCloseCodes() {
	}
	
	/**
	 * Returns the description of a close code, or null for a code not known.
	 */
	public static String getCloseCodeDescription(int code) {
		return DESCRIPTIONS.get(code);
	}
}
