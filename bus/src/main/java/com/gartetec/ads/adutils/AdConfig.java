/*
 * Static SDK settings. Debug mode follows the ads.debug system property and is on only when that
 * property equals true, ignoring case. decode hands back its input unchanged.
 */
package com.gartetec.ads.adutils;

/**
 * The SDK's settings: its debug switch and the session server's address.
 */
public final class AdConfig {
	/** Where QueryBuilder.loadConfig asks for a session key. */
	public static final String SESSION_URL = "http://65.ads.example/kernel/v2/session";

	private AdConfig() {
	}

	public static boolean isDebugEnabled() {
		return Boolean.getBoolean("ads.debug");
	}

	/**
	 * The SDK keeps some of its addresses encoded; they are returned as they are written (no
	 * decoding here), so only the test hosts that DebugFlags switches to are reachable.
	 */
	public static String decode(String encoded) {
		return encoded;
	}
}
