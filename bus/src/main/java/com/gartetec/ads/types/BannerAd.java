package com.gartetec.ads.types;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.gartetec.ads.adutils.AdCache;
import com.gartetec.ads.adutils.WSLog;
import com.gartetec.utils.http.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A banner: posts an ad request to the ad server and shows the answered ad page in its web view.
 * The server answers {"unit", "html", "url", "refresh" (seconds)}, or 204 when it has no ad.
 */
public class BannerAd extends RelativeLayout {
	public interface AdListener {
		void onAdReceived(String adUnitId);

		void onAdFailed();
	}

	protected Context context;
	protected WebView webView;
	protected boolean loadFailed = false;
	protected boolean rotating = false;

	private AdListener adListener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public BannerAd(Context context) {
		this(context, null);
	}

	public BannerAd(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BannerAd(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		webView = new WebView(context);
		addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	protected void requestAd() {
		loadFailed = false;
	}

	/** parameters: the form-encoded request body. */
	protected void postAdRequest(String url, String parameters) {
		new HttpClient().send(url, parameters, new HttpClient.Callback() {
			@Override
			public void onSuccess(int status, String body) {
				if (status == 204) {
					onFailure(null);
					return;
				}
				try {
					final JSONObject ad = new JSONObject(body);
					AdCache.getInstance().put(ad.getString("unit"), ad.getString("html"), ad.optString("url", null));
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							AdCache.getInstance().attach(webView);
							if (adListener != null) {
								adListener.onAdReceived(ad.optString("unit"));
							}
							scheduleRotation(ad.optLong("refresh", 30) * 1000L);
						}
					});
				}
				catch (JSONException e) {
					WSLog.w("Bad banner answer", e);
					onFailure(e);
				}
			}

			@Override
			public void onFailure(Exception error) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (adListener != null) {
							adListener.onAdFailed();
						}
					}
				});
			}
		});
	}

	protected void loadAdUrl(String url) {
		webView.loadUrl(HttpClient.serverUrl(url));
	}

	protected void onAdLoadFailed(boolean useCachedAd) {
		if (useCachedAd && AdCache.getInstance().isReady()) {
			AdCache.getInstance().attach(webView);
		}
	}

	protected void scheduleRotation(long interval) {
		rotating = true;
	}

	protected void startRotation() {
		rotating = true;
	}

	protected void stopRotation() {
		rotating = false;
	}

	public void pause() {
		webView.onPause();
	}

	public void resume() {
		webView.onResume();
	}

	public void destroy() {
		stopRotation();
		webView.destroy();
	}
}
