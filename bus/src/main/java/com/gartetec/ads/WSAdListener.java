/*
 * Banner and interstitial code call these; WSAdActivity calls onDismissScreen when it is
 * destroyed.
 */
package com.gartetec.ads;

/**
 * What a banner or an interstitial tells its user.
 */
public interface WSAdListener {
	void onReceiveAd();

	void onFailedToReceiveAd();

	/** The interstitial's screen was closed. */
	void onDismissScreen();
}
