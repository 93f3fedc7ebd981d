/*
 * One process-wide map from an interstitial's int key to its LoadedAd, created eagerly; every
 * method locks the single instance, so threads may share it.
 */
package com.gartetec.ads.adutils;

import java.util.HashMap;
import java.util.Map;

/**
 * Loaded interstitials by the key of the WSAdInterstitial that loaded them.
 */
public class InterstitialCache {
	private static final InterstitialCache INSTANCE = new InterstitialCache();

	private final Map<Integer, LoadedAd> ads = new HashMap<Integer, LoadedAd>();

	public static InterstitialCache getInstance() {
		return INSTANCE;
	}

	/**
	 * Null for a key never put or already removed; a second put under the same key replaces the
	 * earlier ad.
	 */
	public synchronized LoadedAd get(int adKey) {
		return ads.get(adKey);
	}

	public synchronized void put(int adKey, LoadedAd ad) {
		ads.put(adKey, ad);
	}

	public synchronized void remove(int adKey) {
		ads.remove(adKey);
	}
}
