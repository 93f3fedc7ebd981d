/*
 * Reads a flag from the library's preferences; when phnx_app_authenticator was never written,
 * support counts as on.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;

/** Whether this app takes part in the app authenticator's device sign-in (its deeplinks). */
public final class AppAuthenticatorSupport {
    private AppAuthenticatorSupport() {}

    public static boolean isSupported(Context context) {
        return AppStorage.AppPrefs.getSharedPreferences(context).getBoolean("phnx_app_authenticator", true);
    }
}
