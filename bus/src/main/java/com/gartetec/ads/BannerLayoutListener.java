/*
 * Re-aligns the banner on every global layout pass of its view tree, so it follows size and
 * position changes.
 */
package com.gartetec.ads;

import android.view.ViewTreeObserver;

final class BannerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	private final WSAdBanner banner;

	BannerLayoutListener(WSAdBanner banner) {
		this.banner = banner;
	}

	@Override
	public void onGlobalLayout() {
		banner.updateAlignment();
	}
}
