/*
 * Gathers access to the one SharedPreferences file that the library's classes share, plus a flag
 * read from it. putBoolean and putString write in the background with apply, so a read right after
 * may still race a crash before the disk write. saveString blocks until the value is on disk.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.SharedPreferences;

/** The library's preferences: one file, named after the app's package. */
public final class AppStorage {
    private AppStorage() {}

    /** Whether the sign-in redirect comes back as an https app link instead of the app's scheme. */
    public static boolean shouldUseAppLink(Context context) {
        // Off unless phnx_use_app_link was stored as true.
        return AppPrefs.getSharedPreferences(context).getBoolean("phnx_use_app_link", false);
    }

    public static final class AppPrefs {
        private AppPrefs() {}

        public static SharedPreferences getSharedPreferences(Context context) {
            // The file name is the package name, so this is the same file as any other code
            // opening preferences under that name; the keys read here all carry the phnx_ prefix.
            return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        }

        public static void putBoolean(Context context, String key, boolean value) {
            getSharedPreferences(context).edit().putBoolean(key, value).apply();
        }

        public static void putString(Context context, String key, String value) {
            getSharedPreferences(context).edit().putString(key, value).apply();
        }

        /** Written at once (commit), for values read back by another process. */
        public static void saveString(Context context, String key, String value) {
            getSharedPreferences(context).edit().putString(key, value).commit();
        }
    }
}
