package com.gartetec.ads.adutils;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the ads that each context holds; once the last one is released the cached banner goes.
 */
public class AdManager {
	private static final AdManager INSTANCE = new AdManager();

	private final Map<Context, Integer> users = new HashMap<Context, Integer>();

	public static AdManager getInstance() {
		return INSTANCE;
	}

	synchronized void retain(Context context) {
		Integer count = users.get(context);
		users.put(context, count == null ? 1 : count + 1);
	}

	public synchronized void release(Context context) {
		Integer count = users.get(context);
		if (count == null || count <= 1) {
			users.remove(context);
		}
		else {
			users.put(context, count - 1);
		}
		if (users.isEmpty()) {
			AdCache.getInstance().clear();
		}
	}
}
