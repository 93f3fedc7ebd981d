/*
 * Loads an interstitial ad from a loader endpoint and later shows it through WSAdActivity. loadAd
 * makes sure a session key exists, loading config first if not, and startLoad refuses to run
 * concurrently or when an unshown ad is already cached. The loaded ad lives in InterstitialCache
 * under adKey, the instance's hash code. show launches the activity with the cached extras and
 * marks the entry shown, and destroy removes an entry that is absent or unshown.
 */
package com.gartetec.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.gartetec.ads.activities.WSAdActivity;
import com.gartetec.ads.adutils.AdConfig;
import com.gartetec.ads.adutils.AdManager;
import com.gartetec.ads.adutils.InterstitialCache;
import com.gartetec.ads.adutils.LoadedAd;
import com.gartetec.ads.adutils.QueryBuilder;
import com.gartetec.ads.adutils.WSLog;
import com.gartetec.ads.models.SessionConfig;
import com.gartetec.utils.http.HttpClient;
import com.gartetec.utils.http.RequestParams;

public class WSAdInterstitial {
	private static final boolean debugEnabled;

	public static final int VIDEO_MODE = 1;
	public static final int IMAGE_MODE = 2;

	private static String loaderUrl = "http://46.ads.example/kernel/v2/interstitial/loader";

	private String placementId;
	private QueryBuilder requestBuilder;
	WSAdListener listener;
	/**
	 * Set to hashCode() in the constructor, so show's cache lookup by hashCode() reaches the same
	 * entry.
	 */
	int adKey = 0;
	Context context;
	boolean ready = false;
	/**
	 * ready is cleared when a load starts and after a show; loading blocks overlapping calls to
	 * startLoad.
	 */
	boolean loading = false;

	Handler handler = new HandlerCallback(this);

	static {
		debugEnabled = AdConfig.isDebugEnabled();
		if (DebugFlags.isTestMode()) {
			loaderUrl = "http://46.ads.example/kernel/v2/interstitial/loader";
		}
	}

	public WSAdInterstitial(Context context, String adPlacementId) {
		AdConfig.isDebugEnabled();
		WSLog.i("Initialize WSAdInterstitial");
		this.context = context;
		requestBuilder = new QueryBuilder(context);
		placementId = adPlacementId;
		adKey = hashCode();
	}

	/**
	 * A second call while loading returns at once. A cached, unshown ad also returns, clearing
	 * loading so later calls can proceed. Otherwise the placement id goes in as the application id
	 * and the request gets an 8000 ms timeout.
	 */
	final void startLoad(Boolean silentAdd) {
		if (loading) {
			WSLog.e("On loading... abort loadAd request");
			return;
		}
		loading = true;

		LoadedAd loadedAd = InterstitialCache.getInstance().get(adKey);
		if (loadedAd != null && !loadedAd.isShown()) {
			WSLog.d("Already loaded a interstitial ad, abort load request");
			loading = false;
			return;
		}
		ready = false;
		WSLog.i("Load WSAdInterstitial ad");

		RequestParams params = new RequestParams();
		requestBuilder.setApplicationId(placementId);
		String parameters = requestBuilder.buildInfo();
		params.put("wsinfo", parameters);

		HttpClient client = new HttpClient();
		client.setTimeout(8000);
		client.send(loaderUrl, params, new LoadCallback(this, silentAdd));
	}

	public void destroy() {
		WSLog.i("Destroy WSAdInterstitial ad");
		LoadedAd loadedAd = InterstitialCache.getInstance().get(adKey);
		// True when nothing is cached or the cached ad was never shown; an ad already shown stays
		// in the cache.
		boolean loadedAdIsInvalid = loadedAd != null ? !loadedAd.isShown() : true;

		if (loadedAdIsInvalid) {
			InterstitialCache.getInstance().remove(adKey);
		}

		AdManager.getInstance().release(context);
	}

	/**
	 * @return whether the intersitial ad is load completed.
	 */
	public boolean isReady() {
		return ready;
	}

	/**
	 * Defaults silentAdd to true.
	 */
	public void loadAd() {
		loadAd(true);
	}

	public void loadAd(Boolean silentAdd) {
		if (SessionConfig.getInstance().getSessionKey() != null && SessionConfig.getInstance().getSessionKey().length() != 0) {
			startLoad(silentAdd);
		}
		else {
			requestBuilder.loadConfig(new ConfigCallback(this, silentAdd));
		}
	}

	public void setWSAdListener(WSAdListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows only when ready and no other WSAdActivity is showing; setShowing is called before the
	 * intent is built. On a cache hit the entry is marked shown, its extras go into the intent,
	 * and ready is cleared, so another loadAd is needed before the next show.
	 */
	public void show() {
		if (!ready) {
			WSLog.i("Interstital ad is not ready");
		}
		else {
			WSLog.i("Show interstitial ad");
			if (!WSAdActivity.isShowing()) {
				WSAdActivity.setShowing();
				Intent intent = new Intent();
				intent.setClass(context, WSAdActivity.class);
				LoadedAd loadedAd = InterstitialCache.getInstance().get(hashCode());
				if (loadedAd == null) {
					WSLog.d("Cannot find preloaded interstitial ad");
				}
				else {
					InterstitialCache.getInstance().get(adKey).setShown(true);
					intent.putExtras(loadedAd.getExtras());
					context.startActivity(intent);
					ready = false;
				}
			}
			else {
				WSLog.i("There is another pop out ad showing,  not allow to show interstitial ad.");
			}
		}
	}
}
