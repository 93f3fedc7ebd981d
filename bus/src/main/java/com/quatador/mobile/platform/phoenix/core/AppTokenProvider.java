/*
 * Returns the string stored under phnx_app_token in the library's preferences for the application
 * it was made with, or null when that key was never written.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Application;

/** The carrier's app token for the sign-in page, when the device has one (none on this host). */
public class AppTokenProvider {
    private final Application application;

    public AppTokenProvider(Application application) {
        this.application = application;
    }

    public String getAppToken() {
        return AppStorage.AppPrefs.getSharedPreferences(application).getString("phnx_app_token", null);
    }
}
