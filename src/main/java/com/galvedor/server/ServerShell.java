package com.galvedor.server;

import com.galvedor.barcode.BarcodeURN;
import com.galvedor.geo.RegionLocationService;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.urn.URNFactory;

/**
 * The server's start-up and shut-down of its shared services.
 */
public class ServerShell {
	
	private ServerShell() {
	}
	
	/**
	 * Registers the kinds of URN that the server makes.
	 */
	public static void initializeURNFactory() {
		URNFactory.register(BarcodeURN.NAMESPACE, BarcodeURN::new);
	}
	
	/**
	 * Registers a region location provider for each one that the settings name, at the address they give it.
	 *
	 * @param replace true to drop the providers registered before.
	 */
	public static void registerRegionLocationServiceProviders(ServerSettings settings, boolean replace) {
		if (replace) {
			shutdownRegionLocationServiceProviders();
		}
		String defaultName = settings.get("regionLocation.default");
		for (String name : settings.get("regionLocation.providers").split("\\s*,\\s*")) {
			RegionLocationService.register(name, new RegionLocationService(settings.get("regionLocation." + name + ".url")),
					name.equals(defaultName));
		}
	}
	
	/**
	 * Unregisters the region location providers and releases their threads and HTTP clients.
	 */
	public static void shutdownRegionLocationServiceProviders() {
		RegionLocationService.shutdownAll();
	}
}
