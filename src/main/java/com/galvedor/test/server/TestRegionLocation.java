package com.galvedor.test.server;

import com.galvedor.geo.RegionLocationService;
import com.galvedor.server.ServerShell;
import com.galvedor.server.prop.ServerSettings;

import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

/**
 * Simple test to show region location services information for some IP addresses.
 */
public class TestRegionLocation {
	
	private static final String[] DEFAULT_ADDRESSES = { 
		"8.8.4.4", 
		"8.8.8.8", 
		"127.0.0.1",
		"vendor.example", 
		"support.vendor.example", 
		"support.product.example", 
		"203.0.113.10", 
		"203.0.113.11", 
		"203.0.113.12", 
		"203.0.113.13",
		"203.0.113.14", 
		"203.0.113.15", 
		"243.241.35.14", 
		"255.58.88.187", 
		"203.0.113.16", 
		"203.0.113.17",
		"172.27.252.186", 
		"203.0.113.18", 
		"203.0.113.19", 
		"203.0.113.20", 
		"240.220.73.26",
	};
	
	/**
	 * @param args IP addresses or host names to look up. If not provided, some default
	 * addresses are used. For each IP address a line is printed with the IP address and result of the region
	 * location services.
	 */
	public static void main(String[] args) {
		try {
			run(args);
		} catch (Throwable t) {
			t.printStackTrace(System.err);
		}
	}
	
	private static void run(String[] addresses_specified) {
		// An empty argument list falls back to DEFAULT_ADDRESSES.
		String[] addresses = addresses_specified.length > 0 ? addresses_specified : DEFAULT_ADDRESSES;
		
		ServerSettings serverSettings = new ServerSettings();
		
		// Register region location service providers
		System.out.println("Register region location service providers:");
		// Providers must be registered before getDefaultName and getNames can report them.
		ServerShell.registerRegionLocationServiceProviders(serverSettings, true);
		System.out.println(" - Default = " + RegionLocationService.getDefaultName());
		int lNames = 0;
		String[] providerNames = RegionLocationService.getNames();
		for (String providerName : providerNames) {
			System.out.println(" - " + providerName);
			// The longest provider name and the longest address set the column widths for the
			// output below.
			lNames = Math.max(lNames, providerName.length());
		}
		
		int lAddresses = 0;
		for (String address : addresses) {
			lAddresses = Math.max(lAddresses, address.length());
		}
		
		// Run test
		System.out.println("\nIP addresses:");
		for (String address : addresses) {
			for (String providerName : providerNames) {
				// The blank literal must be at least as long as the longest name or address.
				// Otherwise substring throws StringIndexOutOfBoundsException.
				System.out.print(" - " + providerName
						+ "                                           ".substring(0, lNames - providerName.length())
						+ ": " + address
						+ "                                           ".substring(0, lAddresses - address.length())
						+ " --> ");
				
				String sRegionInfo;
				// These three failures are printed in place of the result, and the loop goes on.
				// Any other exception ends the run in main, and then the shutdown below is never
				// reached.
				try {
					sRegionInfo = RegionLocationService.getInstance(providerName).createRegionLocation(address)
							.getInfo(0L, null).toString();
				} catch (UnknownHostException | InterruptedException | TimeoutException x) {
					sRegionInfo = x.toString();
				}
				System.out.println(sRegionInfo);
			}
			System.out.println();
		}
		
		ServerShell.shutdownRegionLocationServiceProviders();
	}

}
