/*
 * Test mode is on whenever the ads.server system property is set, whatever its value.
 */
package com.gartetec.ads;

/**
 * Test mode: the SDK talks to its test hosts, which the setting ads.server points at.
 */
final class DebugFlags {
	private DebugFlags() {
	}

	static boolean isTestMode() {
		return System.getProperty("ads.server") != null;
	}
}
