package com.galvedor.comm.session;

/**
 * A session's transaction manager: sends what is queued for the server.
 */
public interface ISessionTransMgr {
	/**
	 * Called when an event is queued for the server.
	 */
	void onRemoteEventQueued();
}
