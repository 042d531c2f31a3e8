/*
 * STAND-IN, not the real thing: the region location providers are online IP-geolocation web services, which
 * can't be had here. This small HTTP service answers them on this machine, as GET /json/<IPv4 address>, from a
 * data file of address ranges (CIDR): the most specific range that holds the address gives its country, region
 * and city, or the message of a special range (loopback, private, reserved, documentation).
 * Start: java -cp "target/classes:target/test-classes:target/lib/*" geo.RegionLocationStub [port] [data file]
 */
package geo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class RegionLocationStub {
	
	/**
	 * An address range and its answer: country, region and city, or one message.
	 */
	private record Range(long network, int prefix, String[] answer) {
		boolean holds(long address) {
			return prefix == 0 || (address ^ network) >>> (32 - prefix) == 0;
		}
	}
	
	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8070,
				Path.of(args.length > 1 ? args[1] : "stubs/geo/regions.txt"));
		System.out.println("Region location stand-in listening on http://localhost:" + server.getAddress().getPort() + "/json/");
	}
	
	/**
	 * Returns the IPv4 address as a number, or -1 if it is none.
	 */
	private static long toNumber(String ip) {
		String[] bytes = ip.split("\\.");
		long n = 0;
		try {
			for (String b : bytes) {
				int v = Integer.parseInt(b);
				if (v < 0 || v > 255) {
					return -1;
				}
				n = n << 8 | v;
			}
		} catch (NumberFormatException x) {
			return -1;
		}
		return bytes.length == 4 ? n : -1;
	}
	
	private static String quote(String s) {
		return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}
	
	static String lookup(List<Range> ranges, String ip) {
		long address = toNumber(ip);
		Range best = null;
		for (Range range : ranges) {
			if (address >= 0 && range.holds(address) && (best == null || range.prefix > best.prefix)) {
				best = range;
			}
		}
		if (best == null || best.answer.length == 1) {
			String message = address < 0 ? "invalid query" : best == null ? "no data for address" : best.answer[0];
			return "{\"status\":\"fail\",\"message\":" + quote(message) + ",\"query\":" + quote(ip) + "}";
		}
		return "{\"status\":\"success\",\"country\":" + quote(best.answer[0]) + ",\"regionName\":" + quote(best.answer[1])
				+ ",\"city\":" + quote(best.answer[2]) + ",\"query\":" + quote(ip) + "}";
	}
	
	/**
	 * Starts the service on the loopback address; port 0 takes a free one.
	 */
	public static HttpServer start(int port, Path data) throws IOException {
		List<Range> ranges = new ArrayList<>();
		for (String line : Files.readAllLines(data)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				String[] fields = line.split("\\s*\\|\\s*");
				String[] cidr = fields[0].trim().split("/");
				ranges.add(new Range(toNumber(cidr[0]), Integer.parseInt(cidr[1]), List.of(fields).subList(1, fields.length).toArray(new String[0])));
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/json/", exchange -> {
			String ip = exchange.getRequestURI().getPath().substring("/json/".length());
			String json = lookup(ranges, ip);
			System.err.println(ip + " -> " + json);
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
