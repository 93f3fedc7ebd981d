/*
 * Main-thread handler for an interstitial's load result; LoadCallback posts it LOADED with a
 * LoadedAd, or FAILED.
 */
package com.gartetec.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.gartetec.ads.adutils.InterstitialCache;
import com.gartetec.ads.adutils.LoadedAd;
import com.gartetec.ads.adutils.WSLog;

/**
 * An interstitial's load result on the main thread: caches a loaded ad (shown at once unless
 * added silently) or reports no ad.
 */
final class HandlerCallback extends Handler {
	static final int LOADED = 1;
	static final int FAILED = 2;

	private final WSAdInterstitial interstitial;

	HandlerCallback(WSAdInterstitial interstitial) {
		super(Looper.getMainLooper());
		this.interstitial = interstitial;
	}

	@Override
	public void handleMessage(Message msg) {
		// Every message ends the loading state, whether the load worked or not.
		interstitial.loading = false;
		if (msg.what == LOADED) {
			// The ad is cached under the interstitial's adKey, the same key WSAdActivity uses
			// later to find the ad's listener.
			InterstitialCache.getInstance().put(interstitial.adKey, (LoadedAd) msg.obj);
			interstitial.ready = true;
			if (interstitial.listener != null) {
				interstitial.listener.onReceiveAd();
			}
			// LoadCallback sets arg1 to 1 for a silent add. 0 shows the ad right after the
			// listener hears of it.
			if (msg.arg1 == 0) {
				interstitial.show();
			}
		}
		else {
			// Any code other than LOADED counts as no ad.
			WSLog.w("Get no interstitial ad");
			if (interstitial.listener != null) {
				interstitial.listener.onFailedToReceiveAd();
			}
		}
	}
}
