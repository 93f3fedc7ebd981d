/*
 * Describes an ad request as JSON holding the application id, the current session key, the
 * package, the SDK level and the screen size, and fetches the session key those descriptions
 * carry. info reads the key from SessionConfig each time it builds, so a description made before
 * loadConfig succeeds has no key. The interstitial form is plain JSON text; the banner form adds
 * its size in dp and is URL-encoded so it can travel as a request body.
 */
package com.gartetec.ads.adutils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.gartetec.ads.models.SessionConfig;
import com.gartetec.utils.http.HttpClient;
import com.gartetec.utils.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the "wsinfo" description of an ad request (application id, session key, device) and
 * fetches the session key that requests need.
 */
public class QueryBuilder {
	public interface ConfigListener {
		void onConfigLoaded();

		void onConfigFailed();
	}

	private final Context context;
	private String applicationId;

	public QueryBuilder(Context context) {
		this.context = context;
		AdManager.getInstance().retain(context);
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	private JSONObject info(String type) throws JSONException {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// org.json drops a key whose value is null, so an unset application id or session key
		// leaves the app or session field out. The screen size is in pixels, e.g. 1080x1920.
		return new JSONObject()
				.put("app", applicationId)
				.put("session", SessionConfig.getInstance().getSessionKey())
				.put("type", type)
				.put("package", context.getPackageName())
				.put("os", Build.VERSION.SDK_INT)
				.put("screen", metrics.widthPixels + "x" + metrics.heightPixels);
	}

	/** The interstitial's description, as JSON text. */
	public String buildInfo() {
		try {
			return info("interstitial").toString();
		}
		catch (JSONException e) {
			// Rethrown unchecked so callers need no try block.
			throw new IllegalStateException(e);
		}
	}

	/** The banner's description with its size in dp, form-encoded JSON text. */
	public String buildBannerInfo(int widthDp, int heightDp) {
		try {
			// The whole JSON text is encoded as one form value; UTF-8 is always supported, so the
			// encoding exception does not arise.
			return URLEncoder.encode(info("banner").put("width", widthDp).put("height", heightDp).toString(), "UTF-8");
		}
		catch (JSONException | UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Asks the session server for a session key; the listener is called on the main thread. */
	public void loadConfig(final ConfigListener listener) {
		RequestParams params = new RequestParams();
		params.put("package", context.getPackageName());
		final Handler main = new Handler(Looper.getMainLooper());
		new HttpClient().send(AdConfig.SESSION_URL, params, new HttpClient.Callback() {
			@Override
			public void onSuccess(int status, String body) {
				// Stays null when the body is not a JSON object or has no session field, since
				// optString with a null fallback returns null then.
				String key = null;
				try {
					key = new JSONObject(body).optString("session", null);
				}
				catch (JSONException e) {
					WSLog.w("Bad session answer", e);
				}
				// Stored even when null, so a failed answer clears any earlier key.
				SessionConfig.getInstance().setSessionKey(key);
				// An empty key counts as a failure too.
				final boolean loaded = key != null && key.length() != 0;
				// HttpClient calls back on its own worker thread, so the listener call is moved to
				// the main looper.
				main.post(new Runnable() {
					@Override
					public void run() {
						if (loaded) {
							listener.onConfigLoaded();
						}
						else {
							listener.onConfigFailed();
						}
					}
				});
			}

			@Override
			public void onFailure(Exception error) {
				WSLog.w("Session config failed", error);
				main.post(new Runnable() {
					@Override
					public void run() {
						listener.onConfigFailed();
					}
				});
			}
		});
	}
}
