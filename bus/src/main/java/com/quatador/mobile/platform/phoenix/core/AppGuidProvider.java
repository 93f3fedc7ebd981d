/*
 * Reads the install's guid from preferences, or makes a random UUID and stores it when none is
 * there yet.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;

import java.util.UUID;

/** This install's app guid, made once and kept in the library's preferences. */
public class AppGuidProvider {
    public final String guid;

    public AppGuidProvider(Context context) {
        String stored = AppStorage.AppPrefs.getSharedPreferences(context).getString("phnx_app_guid", null);
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            // Saved with commit, so every later construction reads back this same value.
            AppStorage.AppPrefs.saveString(context, "phnx_app_guid", stored);
        }
        guid = stored;
    }
}
