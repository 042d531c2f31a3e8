package com.galvedor.virtual;

import com.galvedor.SessionInfo;

/**
 * A named group of the threads of a kind, such as those of a client session. Its threads keep the program
 * alive while they run.
 */
public class VirtualThreadGroup {
	private final ThreadGroupType type;
	private final ThreadGroup group;
	private final SessionInfo sessionInfo;
	
	public VirtualThreadGroup(ThreadGroupType type, String name) {
		this(type, name, null);
	}
	
	public VirtualThreadGroup(ThreadGroupType type, String name, SessionInfo sessionInfo) {
		this.type = type;
		this.group = new ThreadGroup(name);
		this.sessionInfo = sessionInfo;
	}
	
	public Thread startThread(Runnable task, String threadName) {
		Thread thread = new Thread(group, task, threadName);
		thread.start();
		return thread;
	}
	
	public String getName() {
		return group.getName();
	}
	
	@Override
	public String toString() {
		return type + " " + getName() + (sessionInfo != null ? " (" + sessionInfo + ")" : "");
	}
}
