/*
 * Opens a URL string taken from msg.obj in a VIEW intent, handled on the main looper.
 */
package com.gartetec.ads;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A banner's main-thread messages: open the page a click led to.
 */
final class BannerHandler extends Handler {
	static final int OPEN_URL = 1;

	private final WSAdBanner banner;

	BannerHandler(WSAdBanner banner) {
		super(Looper.getMainLooper());
		this.banner = banner;
	}

	@Override
	public void handleMessage(Message msg) {
		// Any other message code is ignored.
		if (msg.what == OPEN_URL) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) msg.obj));
			// NEW_TASK is required when the banner's context is not an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			banner.getContext().startActivity(intent);
		}
	}
}
