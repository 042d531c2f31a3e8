package com.galvedor.urn;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Makes URN's of the kinds registered, each kind by its namespace: {@code urn:<namespace>:…}.
 */
public class URNFactory {
	private static final Map<String, Function<String, ?>> KINDS = new ConcurrentHashMap<>();
	
	private URNFactory() {
	}
	
	/**
	 * Registers the kind of URN of a namespace, given as what makes it from its text.
	 */
	public static void register(String namespace, Function<String, ?> kind) {
		KINDS.put(namespace, kind);
	}
	
	/**
	 * Makes a URN from its text by its registered kind.
	 *
	 * @throws IllegalArgumentException if its kind is not registered, or the text is not valid for it.
	 */
	public static Object create(String urn) {
		String[] parts = urn.split(":", 3);
		Function<String, ?> kind = parts.length == 3 && parts[0].equals("urn") ? KINDS.get(parts[1]) : null;
		if (kind == null) {
			throw new IllegalArgumentException("No URN kind registered for " + urn);
		}
		return kind.apply(urn);
	}
}
