/*
 * Parses the interstitial's HTTP answer into a LoadedAd and posts it to the interstitial's
 * handler. This way the result is acted on on the main thread, whatever thread the HTTP client
 * calls back on.
 */
package com.gartetec.ads;

import android.os.Bundle;

import com.gartetec.ads.adutils.LoadedAd;
import com.gartetec.ads.adutils.WSLog;
import com.gartetec.utils.http.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The loader's answer, {"html", "url", "mode"} or 204 for no ad, handed to the interstitial's
 * main-thread handler.
 */
final class LoadCallback implements HttpClient.Callback {
	private final WSAdInterstitial interstitial;
	private final Boolean silentAdd;

	LoadCallback(WSAdInterstitial interstitial, Boolean silentAdd) {
		this.interstitial = interstitial;
		this.silentAdd = silentAdd;
	}

	@Override
	public void onSuccess(int status, String body) {
		// A 204 goes through onFailure, so to the handler no ad and a network error look the same.
		if (status == 204) {
			onFailure(null);
			return;
		}
		try {
			JSONObject ad = new JSONObject(body);
			Bundle extras = new Bundle();
			// html is required: a missing key throws JSONException and ends as a failure. url
			// defaults to null and mode to IMAGE_MODE.
			extras.putString("html", ad.getString("html"));
			extras.putString("url", ad.optString("url", null));
			extras.putInt("mode", ad.optInt("mode", WSAdInterstitial.IMAGE_MODE));
			extras.putInt("adKey", interstitial.adKey);
			LoadedAd loadedAd = new LoadedAd(extras, interstitial.listener);
			// arg1 carries silentAdd as 1 or 0 for HandlerCallback; arg2 is unused.
			interstitial.handler.obtainMessage(HandlerCallback.LOADED, silentAdd ? 1 : 0, 0, loadedAd).sendToTarget();
		}
		catch (JSONException e) {
			WSLog.w("Bad interstitial answer", e);
			onFailure(e);
		}
	}

	@Override
	public void onFailure(Exception error) {
		interstitial.handler.sendEmptyMessage(HandlerCallback.FAILED);
	}
}
