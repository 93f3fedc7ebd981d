/*
 * Connects the session-key load to an interstitial. On success the load starts with the silentAdd
 * flag given at construction; on failure only the listener, if any, is told.
 */
package com.gartetec.ads;

import com.gartetec.ads.adutils.QueryBuilder;

/**
 * An interstitial's load goes on once the session key came.
 */
final class ConfigCallback implements QueryBuilder.ConfigListener {
	private final WSAdInterstitial interstitial;
	private final Boolean silentAdd;

	ConfigCallback(WSAdInterstitial interstitial, Boolean silentAdd) {
		this.interstitial = interstitial;
		this.silentAdd = silentAdd;
	}

	@Override
	public void onConfigLoaded() {
		interstitial.startLoad(silentAdd);
	}

	@Override
	public void onConfigFailed() {
		if (interstitial.listener != null) {
			interstitial.listener.onFailedToReceiveAd();
		}
	}
}
