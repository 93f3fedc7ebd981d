/*
 * Static helpers over the app's shared preferences and broadcasts. saveUserName and getUserName
 * write and read one string under a fixed key, and update sends a broadcast scoped to this
 * package.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;

/**
 * The name of the account that signed in last (its web session is cleared on the next sign-in), and
 * the news that the accounts changed.
 */
public final class SessionStore {
    private static final String KEY = "phnx_session_username";
    static final String ACCOUNTS_CHANGED = "com.quatador.mobile.phoenix.accounts.sso.finished";

    private SessionStore() {}

    public static void saveUserName(Context context, String name) {
        AppStorage.AppPrefs.putString(context, KEY, name);
    }

    public static String getUserName(Context context) {
        // Null until a name has been saved.
        return AppStorage.AppPrefs.getSharedPreferences(context).getString(KEY, null);
    }

    /** The app's name as the launcher shows it. */
    public static CharSequence getAppLabel(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager());
    }

    /** Tells this app's account screens that the accounts changed (they list them again). */
    public static void update(Context context, boolean force) {
        // setPackage keeps the broadcast inside this app, so receivers in other apps never get it.
        context.sendBroadcast(new Intent(ACCOUNTS_CHANGED).setPackage(context.getPackageName()));
    }
}
