package com.galvedor;

/**
 * The platform's build information.
 */
public class SystemConfig {
	public static final String VERSION_BUILD = "1.0.0";
	
	private SystemConfig() {
	}
}
