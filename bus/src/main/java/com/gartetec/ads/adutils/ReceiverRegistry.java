/*
 * Wraps each receiver so it checks the banner's key before calling the listener. Receivers are
 * registered on the given context as not exported, so broadcasts from other apps do not reach
 * them.
 */
package com.gartetec.ads.adutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

/**
 * Registers the SDK's broadcast receivers for one banner. A broadcast with an int extra "key"
 * reaches only the banner of that key; one without reaches every banner.
 */
public class ReceiverRegistry {
	public interface Listener {
		void onReceive(Intent intent);
	}

	private final Context context;
	private final int key;

	public ReceiverRegistry(Context context, int key) {
		this.context = context;
		this.key = key;
	}

	public BroadcastReceiver register(String action, final Listener listener) {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The extra's default is this banner's own key, so a broadcast without the extra
				// always matches; e.g. key 3 matches an extra of 3 or none, not 4.
				if (intent.getIntExtra("key", key) == key) {
					listener.onReceive(intent);
				}
			}
		};
		ContextCompat.registerReceiver(context, receiver, new IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED);
		// Returned so the caller can unregister it from the same context.
		return receiver;
	}

	/** Sends one of the SDK's broadcasts to the banners of this application. */
	public static void send(Context context, String action) {
		// Carries no key extra, so every registered banner of that action receives it.
		context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
	}
}
