/*
 * Broadcast listener that stops the banner's rotation on any intent it receives; the intent's
 * contents are ignored.
 */
package com.gartetec.ads;

import android.content.Intent;

import com.gartetec.ads.adutils.ReceiverRegistry;

final class DisableRotateListener implements ReceiverRegistry.Listener {
	private final WSAdBanner banner;

	DisableRotateListener(WSAdBanner banner) {
		this.banner = banner;
	}

	@Override
	public void onReceive(Intent intent) {
		banner.stopRotation();
	}
}
