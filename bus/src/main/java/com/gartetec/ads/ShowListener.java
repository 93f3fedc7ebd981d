/*
 * Brings the banner back with a fade-in on any intent. A banner that is not faded out, or whose
 * load failed, is left as it is.
 */
package com.gartetec.ads;

import android.content.Intent;

import com.gartetec.ads.adutils.ReceiverRegistry;

final class ShowListener implements ReceiverRegistry.Listener {
	private final WSAdBanner banner;

	ShowListener(WSAdBanner banner) {
		this.banner = banner;
	}

	@Override
	public void onReceive(Intent intent) {
		// Only a banner that has an ad comes back.
		if (banner.fadedOut && !banner.adLoadFailed) {
			banner.fadeIn();
		}
	}
}
