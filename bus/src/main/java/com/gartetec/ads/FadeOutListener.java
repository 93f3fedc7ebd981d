/*
 * Animation callbacks for the banner's fade-out. The banner stays visible while the animation runs
 * and is hidden only when it ends.
 */
package com.gartetec.ads;

import android.view.View;
import android.view.animation.Animation;

final class FadeOutListener implements Animation.AnimationListener {
	private final WSAdBanner banner;

	FadeOutListener(WSAdBanner banner) {
		this.banner = banner;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// A fade-in started meanwhile wins.
		if (banner.fadedOut) {
			// INVISIBLE rather than GONE, so the banner keeps its space in the layout.
			banner.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
