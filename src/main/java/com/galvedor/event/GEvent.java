package com.galvedor.event;

import com.galvedor.prop.PropCnr;

/**
 * A change of a prop, made here or by the remote side.
 */
public class GEvent {
	private final PropCnr source;
	private final boolean remoteInduced;
	
	public GEvent(PropCnr source, boolean remoteInduced) {
		this.source = source;
		this.remoteInduced = remoteInduced;
	}
	
	public PropCnr getSource() {
		return source;
	}
	
	public boolean isRemoteInduced() {
		return remoteInduced;
	}
}
