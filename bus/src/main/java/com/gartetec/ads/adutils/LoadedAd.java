/*
 * Pairs a loaded interstitial's extras and listener, both fixed at construction, with a shown flag
 * that starts false and is the object's only mutable state.
 */
package com.gartetec.ads.adutils;

import android.os.Bundle;

import com.gartetec.ads.WSAdListener;

/**
 * A loaded interstitial: the extras WSAdActivity shows it from, and whom to tell when it closes.
 */
public class LoadedAd {
	private final Bundle extras;
	private final WSAdListener listener;
	private boolean shown;

	public LoadedAd(Bundle extras, WSAdListener listener) {
		this.extras = extras;
		this.listener = listener;
	}

	public Bundle getExtras() {
		return extras;
	}

	public WSAdListener getListener() {
		return listener;
	}

	public boolean isShown() {
		return shown;
	}

	public void setShown(boolean shown) {
		this.shown = shown;
	}
}
