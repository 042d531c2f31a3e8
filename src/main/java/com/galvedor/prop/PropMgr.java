package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.comm.TransactionComm;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The property manager of a session: builds the tree of props from the server's property data, applies its
 * updates, and sends the changes made here in the owner's tree to the server, each as an event named by the
 * path of its prop.
 * A prop in the property data is its class key, name, value, number of children and the children; an update
 * is a number of paths, each with its new value.
 */
public class PropMgr {
	private final Map<String, String> classNameMap;
	private IPropMgrOwner owner;
	private boolean compression;
	
	PropMgr(Map<String, String> classNameMap) {
		this.classNameMap = classNameMap;
	}
	
	public void setOwner(IPropMgrOwner owner) {
		this.owner = owner;
	}
	
	private void log(int type, String text) {
		if (type <= 2 || owner.isVerbose()) {
			ILog.log(type, PropMgr.class, text);
		}
	}
	
	private void fire(ClientProps prop, boolean remoteInduced) {
		if (owner instanceof EventListener listener) {
			listener.onEvent(new GEvent(prop, remoteInduced));
		}
	}
	
	/**
	 * Reads the property data and returns the root of its tree.
	 */
	public ClientProps readPropMgrData(ReadTransaction trans) {
		ClientProps root = readProp(trans, null);
		log(5, "Property data: " + root);
		return root;
	}
	
	private ClientProps readProp(ReadTransaction trans, ClientProps parent) {
		String className = classNameMap != null ? classNameMap.get(trans.readString()) : null;
		String name = trans.readString();
		ClientProps prop;
		try {
			prop = className == null ? new ClientProps(name)
					: (ClientProps) Class.forName(className).getConstructor(String.class).newInstance(name);
		} catch (ReflectiveOperationException x) {
			throw new IllegalStateException("Prop class " + className + " cannot be made", x);
		}
		prop.init(this, trans.readString());
		if (parent != null) {
			prop.addProp2(parent);
		}
		for (int n = trans.readUnsigned(); n > 0; n--) {
			readProp(trans, prop);
		}
		return prop;
	}
	
	private static ClientProps find(PropCnr prop, String path) {
		if (prop.getPath().equals(path)) {
			return (ClientProps) prop;
		}
		for (PropCnr child : prop.getChildren()) {
			ClientProps found = path.startsWith(child.getPath()) ? find(child, path) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
	
	/**
	 * Applies an update to the tree of root, as remote-induced changes.
	 */
	public void processUpdateTrans(PropCnr root, ReadTransaction trans) {
		for (int n = trans.readUnsigned(); n > 0; n--) {
			String path = trans.readString();
			String value = trans.readString();
			ClientProps prop = root != null ? find(root, path) : null;
			if (prop == null) {
				log(2, "Update of unknown prop " + path);
			} else {
				prop.setRemoteValue(value);
				log(5, "Update: " + path + " = " + value + ", tree = " + root);
				fire(prop, true);
			}
		}
	}
	
	/**
	 * Removes the named event from those queued for the server.
	 */
	public void processRemoveEvent(ReadTransaction trans) {
		String name = trans.readString();
		PropCnr root = owner.getRootProp();
		ClientProps prop = root != null ? find(root, name) : null;
		boolean removed = prop != null && prop.takeChanged();
		log(5, "Remove event " + name + (removed ? "" : ": not queued"));
	}
	
	void onLocalChange(ClientProps prop) {
		fire(prop, false);
	}
	
	private static void takeChanged(PropCnr prop, List<ClientProps> changed) {
		if (prop instanceof ClientProps clientProps && clientProps.takeChanged()) {
			changed.add(clientProps);
		}
		prop.getChildren().forEach(child -> takeChanged(child, changed));
	}
	
	/**
	 * Returns the changes queued for the server as one update transaction, or null when none is.
	 */
	public SendTransaction getSendTransaction(TransactionComm comm) {
		List<ClientProps> changed = new ArrayList<>();
		if (owner.getRootProp() != null) {
			takeChanged(owner.getRootProp(), changed);
		}
		if (changed.isEmpty()) {
			return null;
		}
		SendTransaction trans = new SendTransaction().appendByte(3).appendUnsigned(changed.size());
		for (ClientProps prop : changed) {
			trans.appendString(prop.getPath()).appendString(prop.getValue());
		}
		return trans;
	}
	
	public boolean useWebSocketBinaryFrameCompression() {
		return compression;
	}
	
	public void enableWebSocketBinaryFrameCompression() {
		compression = true;
	}
}
