package com.galvedor.prop;

/**
 * A prop of the client's tree, made from the server's property data: a name, a value and children.
 */
public class ClientProps extends PropCnr {
	private PropMgr propMgr;
	private String value;
	private boolean changed;
	
	public ClientProps(String name) {
		super(name);
	}
	
	void init(PropMgr propMgr, String value) {
		this.propMgr = propMgr;
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
	
	/**
	 * Changes the value here: the change is queued for the server.
	 */
	public void setValue(String value) {
		synchronized (this) {
			this.value = value;
			changed = true;
		}
		propMgr.onLocalChange(this);
	}
	
	/**
	 * Returns whether the value was changed here since the last call, and clears that.
	 */
	synchronized boolean takeChanged() {
		boolean was = changed;
		changed = false;
		return was;
	}
	
	void setRemoteValue(String value) {
		this.value = value;
	}
	
	/**
	 * Returns the tree from this prop down, as {@code name=value[children]}.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getName()).append('=').append(value);
		if (!getChildren().isEmpty()) {
			sb.append(getChildren());
		}
		return sb.toString();
	}
}
