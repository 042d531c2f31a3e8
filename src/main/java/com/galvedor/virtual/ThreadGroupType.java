package com.galvedor.virtual;

/**
 * The kinds of thread groups.
 */
public enum ThreadGroupType {
	CLIENT_SESSION
}
