/*
 * Handles the HTTP answers to requests made for a banner's page; only a click's answer leads to an
 * action on success.
 */
package com.gartetec.ads;

import com.gartetec.ads.adutils.WSLog;
import com.gartetec.utils.http.HttpClient;

import org.apache.http.NameValuePair;

import java.net.URI;
import java.util.List;

/**
 * The answer to a request the banner's page made; a click's answer is the address to open.
 */
final class RequestCallback implements HttpClient.Callback {
	private final WSAdBanner banner;
	private final boolean isClick;
	private final URI requestUrl;
	private final List<NameValuePair> parameters;

	RequestCallback(WSAdBanner banner, boolean isClick, URI requestUrl, List<NameValuePair> parameters) {
		this.banner = banner;
		this.isClick = isClick;
		this.requestUrl = requestUrl;
		this.parameters = parameters;
	}

	@Override
	public void onSuccess(int status, String body) {
		// A blank body means there is nothing to open. Otherwise the trimmed body goes to
		// BannerHandler as the URL, to be opened on the main thread.
		if (isClick && body.trim().length() != 0) {
			banner.messageHandler.obtainMessage(BannerHandler.OPEN_URL, body.trim()).sendToTarget();
		}
	}

	@Override
	public void onFailure(Exception error) {
		// Logs the request URL and only the number of parameters, not their values.
		WSLog.w("Request " + requestUrl + " with " + parameters.size() + " parameters failed", error);
	}
}
