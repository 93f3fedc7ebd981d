/*
 * Asks the banner for a new ad whenever any intent reaches this listener; the intent itself is not
 * read.
 */
package com.gartetec.ads;

import android.content.Intent;

import com.gartetec.ads.adutils.ReceiverRegistry;

final class ReloadListener implements ReceiverRegistry.Listener {
	private final WSAdBanner banner;

	ReloadListener(WSAdBanner banner) {
		this.banner = banner;
	}

	@Override
	public void onReceive(Intent intent) {
		banner.requestAd();
	}
}
