/*
 * Keeps the counters and times of one connection. All writes and toString() run under the object's
 * monitor, so a snapshot never mixes values from two updates. state is volatile, so
 * getCurrentState() reads it without the lock. Both times are wall-clock milliseconds and stay 0
 * until set.
 */
package com.galvedor.comm.statistics;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * The statistics of one connection of a session.
 */
public class SessionConnectionStatistics {
	
	public enum State {
		INIT, CONNECTED, CLOSING, BROKEN, PAUSED, DISPOSED, DISPOSED_ABORT
	}
	
	private volatile State state = State.INIT;
	private long connectedTime;
	private long closedTime;
	private int sentCount;
	private long sentSize;
	private int receivedCount;
	private long receivedSize;
	private long heartBeatNanos;
	
	public synchronized void setConnected() {
		connectedTime = System.currentTimeMillis();
		state = State.CONNECTED;
	}
	
	public synchronized void setClosed(State state) {
		closedTime = System.currentTimeMillis();
		// Any of the end states can be stored here, including CONNECTED or INIT; nothing checks
		// the order of states.
		this.state = state;
	}
	
	public State getCurrentState() {
		return state;
	}
	
	public synchronized void onSent(SendTransaction trans) {
		sentCount++;
		// Counts the transaction's own bytes only, not the two serial bytes that
		// TransactionComm.send writes in front of them.
		sentSize += trans.getTotalSendSize();
	}
	
	public synchronized void onReceived(ReadTransaction trans) {
		receivedCount++;
		// The size of the whole received array, however much of it has been read.
		receivedSize += trans.getTotalReadSize();
	}
	
	public synchronized void setHeartBeatDuration(long nanos) {
		heartBeatNanos = nanos;
	}
	
	@Override
	public synchronized String toString() {
		return state + ": connected " + connectedTime + ", closed " + closedTime + ", sent " + sentCount + " (" + sentSize
				+ " bytes), received " + receivedCount + " (" + receivedSize + " bytes), heart beat " + heartBeatNanos + " ns";
	}
}
