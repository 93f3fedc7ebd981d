/*
 * Forwards the banner view's load events to the WSAdBanner and then to its listener.
 */
package com.gartetec.ads;

import com.gartetec.ads.types.BannerAd;

/**
 * Passes the banner view's load results on to the banner's WSAdListener.
 */
final class AdListenerBridge implements BannerAd.AdListener {
	private final WSAdBanner banner;

	AdListenerBridge(WSAdBanner banner) {
		this.banner = banner;
	}

	@Override
	public void onAdReceived(String adUnitId) {
		// This is a static field, so the last received unit id is shared by every banner.
		WSAdBanner.adUnitId = adUnitId;
		banner.adLoadFailed = false;
		banner.fadeIn();
		// With pauseRotateOnReceive set, a received ad halts rotation so that ad stays up.
		if (banner.pauseRotateOnReceive) {
			banner.pauseAdRotate();
		}
		if (banner.listener != null) {
			banner.listener.onReceiveAd();
		}
	}

	@Override
	public void onAdFailed() {
		banner.setAdLoadFailed(false);
		if (banner.listener != null) {
			banner.listener.onFailedToReceiveAd();
		}
	}
}
