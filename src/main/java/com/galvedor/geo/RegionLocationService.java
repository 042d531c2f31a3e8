package com.galvedor.geo;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A region location provider: an IP-geolocation web service asked over HTTP as {@code <url><IP address>}, that
 * answers with JSON holding country, regionName and city, or a message when its status is not "success".
 */
public class RegionLocationService {
	
	private static final LinkedHashMap<String, RegionLocationService> SERVICES = new LinkedHashMap<>();
	private static String defaultName;
	
	private final String url;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final HttpClient client = HttpClient.newBuilder().executor(executor).connectTimeout(Duration.ofSeconds(10)).build();
	
	public RegionLocationService(String url) {
		this.url = url;
	}
	
	/**
	 * Registers a provider under its name, replacing one of the same name.
	 */
	public static synchronized void register(String name, RegionLocationService service, boolean isDefault) {
		RegionLocationService old = SERVICES.put(name, service);
		if (old != null) {
			old.shutdown();
		}
		if (isDefault || defaultName == null) {
			defaultName = name;
		}
	}
	
	/**
	 * Unregisters all providers and releases what they hold.
	 */
	public static synchronized void shutdownAll() {
		SERVICES.values().forEach(RegionLocationService::shutdown);
		SERVICES.clear();
		defaultName = null;
	}
	
	private void shutdown() {
		executor.shutdownNow();
	}
	
	public static synchronized String getDefaultName() {
		return defaultName;
	}
	
	public static synchronized String[] getNames() {
		return SERVICES.keySet().toArray(new String[0]);
	}
	
	/**
	 * @throws IllegalArgumentException if no provider is registered under the name.
	 */
	public static synchronized RegionLocationService getInstance(String name) {
		RegionLocationService service = SERVICES.get(name);
		if (service == null) {
			throw new IllegalArgumentException("No region location service provider: " + name);
		}
		return service;
	}
	
	/**
	 * Resolves the address and asks the service for its region.
	 *
	 * @throws UnknownHostException if the address does not resolve.
	 */
	public RegionLocation createRegionLocation(String address) throws UnknownHostException {
		String ip = InetAddress.getByName(address).getHostAddress();
		HttpRequest request = HttpRequest.newBuilder(URI.create(url + ip)).timeout(Duration.ofSeconds(30)).build();
		return new RegionLocation(client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
				.thenApply(response -> RegionInfo.fromJSON(response.statusCode(), response.body())));
	}
	
	/**
	 * The region of an address, as the service answers it.
	 */
	public static class RegionLocation {
		private final CompletableFuture<RegionInfo> answer;
		
		RegionLocation(CompletableFuture<RegionInfo> answer) {
			this.answer = answer;
		}
		
		/**
		 * Waits for the answer.
		 *
		 * @param timeout the longest wait, 0 for no limit.
		 * @param unit    the unit of timeout, null for milliseconds.
		 */
		public RegionInfo getInfo(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
			try {
				return timeout == 0 ? answer.get() : answer.get(timeout, unit != null ? unit : TimeUnit.MILLISECONDS);
			} catch (ExecutionException x) {
				return new RegionInfo(null, null, null, "Lookup failed: " + x.getCause());
			}
		}
	}
	
	/**
	 * Country, region and city of an address, or the service's message when it has none.
	 */
	public record RegionInfo(String country, String region, String city, String message) {
		
		private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
		
		static RegionInfo fromJSON(int status, String json) {
			LinkedHashMap<String, String> fields = new LinkedHashMap<>();
			Matcher m = FIELD.matcher(json);
			while (m.find()) {
				fields.put(m.group(1), m.group(2).replaceAll("\\\\(.)", "$1"));
			}
			if (status != 200 || !"success".equals(fields.get("status"))) {
				return new RegionInfo(null, null, null, fields.getOrDefault("message", "HTTP status " + status));
			}
			return new RegionInfo(fields.get("country"), fields.get("regionName"), fields.get("city"), null);
		}
		
		@Override
		public String toString() {
			return message != null ? message : country + ", " + region + ", " + city;
		}
	}
}
