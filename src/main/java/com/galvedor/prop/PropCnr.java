package com.galvedor.prop;

import java.util.ArrayList;
import java.util.List;

/**
 * A named prop container, a node of a tree of props.
 */
public class PropCnr implements Cloneable {
	private final String name;
	private PropCnr parent;
	private List<PropCnr> children = new ArrayList<>();
	private boolean disposed;
	
	public PropCnr(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public List<PropCnr> getChildren() {
		return children;
	}
	
	/**
	 * Adds this prop as a child to the parent.
	 */
	public void addProp2(PropCnr parent) {
		this.parent = parent;
		parent.children.add(this);
	}
	
	/**
	 * Returns the child of the name and class, or null.
	 */
	public <T extends PropCnr> T getProp(Atom name, Class<T> cls) {
		for (PropCnr child : children) {
			if (child.name.equals(name.name()) && cls.isInstance(child)) {
				return cls.cast(child);
			}
		}
		return null;
	}
	
	/**
	 * Returns the names from the root down to this prop, joined by '/'.
	 */
	public String getPath() {
		return parent != null ? parent.getPath() + '/' + name : name;
	}
	
	public void dispose() {
		disposed = true;
		children.forEach(PropCnr::dispose);
	}
	
	public boolean isDisposed() {
		return disposed;
	}
	
	/**
	 * Returns a copy of this prop with a copy of the list of its children, the children themselves shared.
	 */
	@Override
	public PropCnr clone() {
		try {
			PropCnr copy = (PropCnr) super.clone();
			copy.children = new ArrayList<>(children);
			return copy;
		} catch (CloneNotSupportedException x) {
			throw new AssertionError(x);
		}
	}
}
