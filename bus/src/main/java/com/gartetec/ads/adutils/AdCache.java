package com.gartetec.ads.adutils;

import android.net.Uri;
import android.webkit.WebView;

/**
 * The last banner received: its ad unit, page and address, reused until the reload interval
 * passes.
 */
public class AdCache {
	private static final AdCache INSTANCE = new AdCache();

	private String adUnitId;
	private String html;
	private String url;

	public static AdCache getInstance() {
		return INSTANCE;
	}

	public synchronized void put(String adUnitId, String html, String url) {
		this.adUnitId = adUnitId;
		this.html = html;
		this.url = url;
	}

	synchronized void clear() {
		put(null, null, null);
	}

	public synchronized boolean isReady() {
		return html != null;
	}

	public synchronized void attach(WebView webView) {
		webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);
	}

	/** The cached ad's address at the given size, or null when another unit (or none) is cached. */
	public synchronized String getAdUrl(String adUnitId, int widthDp, int heightDp) {
		if (url == null || !adUnitId.equals(this.adUnitId)) {
			return null;
		}
		return Uri.parse(url).buildUpon().appendQueryParameter("w", String.valueOf(widthDp))
				.appendQueryParameter("h", String.valueOf(heightDp)).build().toString();
	}
}
