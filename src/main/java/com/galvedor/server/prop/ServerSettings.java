package com.galvedor.server.prop;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The server's settings, read from the settings file {@code server.properties} beside this class. A system
 * property of the same name overrides a setting.
 */
public class ServerSettings {
	private final Properties properties = new Properties();
	
	public ServerSettings() {
		try (InputStream in = ServerSettings.class.getResourceAsStream("server.properties")) {
			properties.load(in);
		} catch (IOException x) {
			throw new UncheckedIOException(x);
		}
	}
	
	/**
	 * Returns the setting, or null if there is none.
	 */
	public String get(String name) {
		return System.getProperty(name, properties.getProperty(name));
	}
}
