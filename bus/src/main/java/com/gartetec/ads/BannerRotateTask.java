/*
 * A Runnable that asks the banner to load an ad on each run; maybeLoadAd decides between the cache
 * and a reload.
 */
package com.gartetec.ads;

/**
 * A banner's rotation: the next ad, or the cached one while the reload interval has not passed.
 */
final class BannerRotateTask implements Runnable {
	private final WSAdBanner banner;

	BannerRotateTask(WSAdBanner banner) {
		this.banner = banner;
	}

	@Override
	public void run() {
		banner.maybeLoadAd();
	}
}
