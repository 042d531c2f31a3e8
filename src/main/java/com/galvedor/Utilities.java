package com.galvedor;

import com.galvedor.text.util.PrettyLocaledTexts;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;

/**
 * Common utilities.
 */
public class Utilities {
	public static final Charset UTF8 = StandardCharsets.UTF_8;
	
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();
	
	private Utilities() {
	}
	
	/**
	 * Returns a duration in English: milliseconds below a second, else as words.
	 */
	public static String formatEnglishDuration(long ms) {
		return ms < 1000 ? ms + " ms" : PrettyLocaledTexts.getDefault().decorateDuration(ms / 1000, 0, 1, 0);
	}
	
	public static String formatDate(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time));
	}
	
	/**
	 * Returns the value as hex of at least the given number of digits, negative values as unsigned.
	 */
	public static String toUnsignedHex(int value, int digits) {
		String hex = Integer.toHexString(value);
		return hex.length() < digits ? "0".repeat(digits - hex.length()) + hex : hex;
	}
	
	public static String toHex(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}
	
	public static SecureRandom getSecureRandom() {
		return SECURE_RANDOM;
	}
	
	/**
	 * Encodes a URI component in UTF-8, a space as %20.
	 */
	public static String encodeURIComponent(String s) {
		return URLEncoder.encode(s, UTF8).replace("+", "%20");
	}
}
