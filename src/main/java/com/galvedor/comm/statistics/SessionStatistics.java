package com.galvedor.comm.statistics;

/**
 * The statistics of a session's connection, linked to those of the connection before a reconnect.
 */
public class SessionStatistics extends SessionConnectionStatistics {
	private SessionStatistics previous;
	
	/**
	 * Starts the statistics of a reconnection.
	 */
	public void setReconnected(SessionStatistics previous) {
		this.previous = previous;
		setConnected();
	}
	
	@Override
	public String toString() {
		return super.toString() + (previous != null ? "; before: " + previous : "");
	}
}
