/*
 * Starts the banner's fade-out on any intent received; the intent's contents are not read.
 */
package com.gartetec.ads;

import android.content.Intent;

import com.gartetec.ads.adutils.ReceiverRegistry;

final class FadeoutListener implements ReceiverRegistry.Listener {
	private final WSAdBanner banner;

	FadeoutListener(WSAdBanner banner) {
		this.banner = banner;
	}

	@Override
	public void onReceive(Intent intent) {
		banner.fadeOut();
	}
}
