package com.galvedor.prop;

/**
 * The owner of a property manager: the session whose tree it manages.
 */
public interface IPropMgrOwner {
	PropCnr getRootProp();
	
	boolean isVerbose();
}
