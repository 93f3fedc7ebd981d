/*
 * Connects the session-key load to a banner. On success the banner request is sent; on failure the
 * banner's listener, if any, hears of it.
 */
package com.gartetec.ads;

import com.gartetec.ads.adutils.QueryBuilder;

/**
 * A banner's request goes on once the session key came; without one the banner has no ad.
 */
final class ConfigLoadCallback implements QueryBuilder.ConfigListener {
	private final WSAdBanner banner;

	ConfigLoadCallback(WSAdBanner banner) {
		this.banner = banner;
	}

	@Override
	public void onConfigLoaded() {
		banner.requestBanner();
	}

	@Override
	public void onConfigFailed() {
		banner.setAdLoadFailed(false);
		if (banner.listener != null) {
			banner.listener.onFailedToReceiveAd();
		}
	}
}
