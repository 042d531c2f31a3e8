package com.galvedor;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A session's identity and its worker.
 */
public class SessionInfo {
	private static final AtomicLong NEXT_ID = new AtomicLong();
	
	private final long id;
	private final String userId;
	private final String appId;
	private Worker worker;
	
	/**
	 * @param userId the user, null when not known yet.
	 * @param appId  the application, null when not known yet.
	 */
	public SessionInfo(long id, String userId, String appId) {
		this.id = id;
		this.userId = userId;
		this.appId = appId;
	}
	
	public static long getNextID() {
		return NEXT_ID.incrementAndGet();
	}
	
	public void setWorker(Worker worker) {
		this.worker = worker;
	}
	
	@Override
	public String toString() {
		return "Session " + id + (userId != null ? " " + userId : "") + (appId != null ? " " + appId : "");
	}
}
