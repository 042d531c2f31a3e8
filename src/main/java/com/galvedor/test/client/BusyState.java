/*
 * Immutable value that pairs a status message with a delay and a progress value.
 */
package com.galvedor.test.client;

public class BusyState {
	public final String msg;
	public final int delay;
	public final int progress;

	BusyState(String msg, int delay, int progress) {
		this.msg = msg;
		this.delay = delay;
		this.progress = progress;
	}
}
