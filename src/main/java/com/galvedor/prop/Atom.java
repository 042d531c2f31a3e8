package com.galvedor.prop;

/**
 * Names of props.
 */
public enum Atom {
	WEBSOCKET, SYSTEM
}
