package com.galvedor.virtual;

/**
 * Starts background tasks. Java 17 has no virtual threads, so each task runs on a daemon platform thread.
 */
public class VirtualThreads {
	private static final VirtualThreads INSTANCE = new VirtualThreads();
	
	private VirtualThreads() {
	}
	
	public static VirtualThreads getVirtualThreads() {
		return INSTANCE;
	}
	
	/**
	 * Runs the task on a new thread that does not keep the program alive.
	 */
	public Thread startThread(Runnable task) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
}
