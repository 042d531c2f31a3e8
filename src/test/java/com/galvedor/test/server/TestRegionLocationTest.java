/*
 * Starts a RegionLocationStub HTTP server on a free port with answers read from a regions file,
 * and points both the primary and secondary provider URLs at it through system properties, which
 * stop() clears. The tests then check the report that TestRegionLocation prints and lookups
 * through RegionLocationService.
 */
package com.galvedor.test.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.geo.RegionLocationService;
import com.galvedor.server.ServerShell;
import com.galvedor.server.prop.ServerSettings;
import com.sun.net.httpserver.HttpServer;

import geo.RegionLocationStub;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TestRegionLocationTest {
	private static HttpServer stub;
	
	@BeforeAll
	static void startStandIn() throws Exception {
		stub = RegionLocationStub.start(0, Path.of("stubs/geo/regions.txt"));
		String url = "http://localhost:" + stub.getAddress().getPort() + "/json/";
		System.setProperty("regionLocation.primary.url", url);
		System.setProperty("regionLocation.secondary.url", url);
	}
	
	@AfterAll
	static void stop() {
		stub.stop(0);
		System.clearProperty("regionLocation.primary.url");
		System.clearProperty("regionLocation.secondary.url");
	}
	
	@Test
	void printsTheRegionOfEachAddressByEachProvider() {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Captures stdout while main runs; finally restores it even if main throws.
		System.setOut(new PrintStream(bytes, true));
		try {
			TestRegionLocation.main(new String[] { "8.8.8.8", "172.27.252.186", "no-such-host.invalid" });
		} finally {
			System.setOut(out);
		}
		String text = bytes.toString();
		// The report lists the default provider and then both providers, with names padded to the
		// length of "secondary".
		assertTrue(text.contains(" - Default = primary\n - primary\n - secondary\n"), text);
		// Addresses are padded to 20 characters, the length of no-such-host.invalid.
		assertTrue(text.contains(" - secondary: 8.8.8.8              --> United States, California, Mountain View\n"), text);
		assertTrue(text.contains(" - primary  : 172.27.252.186       --> private range\n"), text);
		assertTrue(text.contains(" - primary  : no-such-host.invalid --> java.net.UnknownHostException"), text);
		// After main returns, no provider is still registered.
		assertEquals(0, RegionLocationService.getNames().length);
	}
	
	@Test
	void unknownAddressesAndProvidersAreSaidSo() throws Exception {
		// finally shuts the providers down, so no provider is left registered when the test ends.
		ServerShell.registerRegionLocationServiceProviders(new ServerSettings(), true);
		try {
			RegionLocationService service = RegionLocationService.getInstance(RegionLocationService.getDefaultName());
			assertEquals("no data for address", service.createRegionLocation("9.9.9.9").getInfo(5000, null).toString());
			assertEquals("Australia, Queensland, Brisbane", service.createRegionLocation("1.1.1.1").getInfo(0, null).toString());
			assertThrows(IllegalArgumentException.class, () -> RegionLocationService.getInstance("none"));
		} finally {
			ServerShell.shutdownRegionLocationServiceProviders();
		}
	}
}
