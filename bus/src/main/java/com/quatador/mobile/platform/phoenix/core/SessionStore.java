package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;

/** The name of the account that signed in last (its session is cleared on the next sign-in). */
public final class SessionStore {
    private static final String KEY = "phnx_session_username";

    private SessionStore() {}

    public static void saveUserName(Context context, String name) {
        AppStorage.AppPrefs.putString(context, KEY, name);
    }

    public static String getUserName(Context context) {
        return AppStorage.AppPrefs.getSharedPreferences(context).getString(KEY, null);
    }
}
