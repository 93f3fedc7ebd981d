/*
 * Each send starts a new thread that posts the body with a form content type, uses one timeout for
 * both connect and read, and calls the Callback from that thread, so UI callers must move to the
 * main thread themselves. A status of 400 or above and every exception, including one thrown by
 * onSuccess, end in onFailure.
 */
package com.gartetec.utils.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a request on a thread of its own and hands the answer to a Callback on that thread.
 * The ad hosts are written as "http://host/path"; the setting (system property) ads.server
 * rewrites them to "ads.server/host/path".
 */
public class HttpClient {
	public interface Callback {
		/** status 204 means the server has no ad for the request. */
		void onSuccess(int status, String body);

		void onFailure(Exception error);
	}

	/**
	 * In milliseconds, applied to both connect and read; the worker reads it when it runs.
	 */
	private int timeout = 15000;

	public void setTimeout(int timeoutMs) {
		timeout = timeoutMs;
	}

	public static String serverUrl(String url) {
		String base = System.getProperty("ads.server");
		if (base != null && url.startsWith("http://")) {
			return base + "/" + url.substring("http://".length());
		}
		return url;
	}

	public void send(String url, RequestParams params, Callback callback) {
		send(url, params.encode(), callback);
	}

	/** body: a form-encoded request body. */
	public void send(final String url, final String body, final Callback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
					connection.setConnectTimeout(timeout);
					connection.setReadTimeout(timeout);
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = connection.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					out.close();
					int status = connection.getResponseCode();
					if (status >= 400) {
						throw new IOException("HTTP " + status + " from " + url);
					}
					// A 204 has no body, so none is read and the callback gets an empty string.
					callback.onSuccess(status, status == 204 ? "" : read(connection.getInputStream()));
					connection.disconnect();
				}
				catch (Exception e) {
					callback.onFailure(e);
				}
			}
		}, "WSAdHttp").start();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at the end of the stream, which ends the loop. The bytes are decoded as
		// UTF-8 only once complete, so a multi-byte character split across reads stays intact.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
