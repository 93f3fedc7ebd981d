/*
 * Animation callbacks for the banner's fade-in. The banner becomes visible as the animation
 * starts, so the fade can be seen. End and repeat do nothing.
 */
package com.gartetec.ads;

import android.view.View;
import android.view.animation.Animation;

final class FadeInListener implements Animation.AnimationListener {
	private final WSAdBanner banner;

	FadeInListener(WSAdBanner banner) {
		this.banner = banner;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		banner.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
