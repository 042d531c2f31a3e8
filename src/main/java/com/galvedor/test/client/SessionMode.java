package com.galvedor.test.client;

/**
 * Session modes.
 */
public enum SessionMode {
	/**
	 * INITIAL.
	 */
	INIT,

	/**
	 * Attempting to connect.
	 */
	CONNECTING,

	/**
	 * Attempting to reconnect.
	 */
	RECONNECTING,

	/**
	 * Declared between RECONNECTING and OPEN; moving it changes ordinal() of every later mode.
	 */
	OPEN_CONNECT,

	OPEN_RECONNECT,

	/**
	 * Open and fully operational.
	 */
	OPEN,

	/**
	 * Paused session.
	 */
	PAUSED,

	/**
	 * Closing.
	 */
	CLOSING,

	/**
	 * Closed.
	 */
	CLOSED,

	/**
	 * Disposed of.
	 */
	DISPOSED
}
