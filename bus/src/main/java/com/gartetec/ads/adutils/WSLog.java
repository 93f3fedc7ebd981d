/*
 * Static logging helpers under one tag. The debug setting is read on every call, so switching it
 * takes effect at once; info, warning and error lines are always written.
 */
package com.gartetec.ads.adutils;

import android.util.Log;

/**
 * The ad SDK's log, under one tag; verbose and debug lines only when AdConfig's debug is on.
 */
public final class WSLog {
	private static final String TAG = "WSAd";

	/**
	 * No instances; all members are static.
	 */
	private WSLog() {
	}

	public static void v(String message) {
		if (AdConfig.isDebugEnabled()) {
			Log.v(TAG, message);
		}
	}

	public static void d(String message) {
		if (AdConfig.isDebugEnabled()) {
			Log.d(TAG, message);
		}
	}

	public static void d(String message, Throwable error) {
		if (AdConfig.isDebugEnabled()) {
			Log.d(TAG, message, error);
		}
	}

	public static void i(String message) {
		Log.i(TAG, message);
	}

	public static void w(String message) {
		Log.w(TAG, message);
	}

	public static void w(String message, Throwable error) {
		Log.w(TAG, message, error);
	}

	public static void e(String message) {
		Log.e(TAG, message);
	}
}
