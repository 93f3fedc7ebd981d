/*
 * Full-screen WebView that renders an interstitial's HTML from its intent extras. It broadcasts
 * bannerFadeout when created and showBanner when destroyed. Static flags record whether an
 * interstitial is up and whether one has just closed. onDestroy finds the ad's listener in
 * InterstitialCache by adKey.
 */
package com.gartetec.ads.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.gartetec.ads.adutils.InterstitialCache;
import com.gartetec.ads.adutils.LoadedAd;
import com.gartetec.ads.adutils.ReceiverRegistry;

/**
 * Shows a loaded interstitial (extras "html", "url", "adKey"); banners fade out meanwhile.
 */
public class WSAdActivity extends Activity {
	/**
	 * Static, so shared by the whole process; setShowing sets it and onDestroy clears it.
	 */
	private static boolean showing = false;
	private static boolean returning = false;

	public static boolean isShowing() {
		return showing;
	}

	public static void setShowing() {
		showing = true;
	}

	/** True once, for the first check after an interstitial closed. */
	public static boolean isReturning() {
		boolean wasReturning = returning;
		// Reading clears the flag, so a second caller after the same close gets false.
		returning = false;
		return wasReturning;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		// The url extra is the base for relative links in the HTML; a missing extra passes null.
		webView.loadDataWithBaseURL(getIntent().getStringExtra("url"), getIntent().getStringExtra("html"), "text/html", "UTF-8", null);
		setContentView(webView);
		ReceiverRegistry.send(this, "bannerFadeout");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		showing = false;
		returning = true;
		ReceiverRegistry.send(this, "showBanner");
		// adKey defaults to 0 when absent; with no cached ad, no dismiss callback runs.
		LoadedAd ad = InterstitialCache.getInstance().get(getIntent().getIntExtra("adKey", 0));
		if (ad != null && ad.getListener() != null) {
			ad.getListener().onDismissScreen();
		}
	}
}
