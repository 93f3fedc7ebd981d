package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;

import com.quatador.mobile.client.android.abu.bus.R;

/**
 * The sign-in server's hosts and this app's client id. The setting (system property)
 * bus.login.base points the server at another base: https://HOST/path is then fetched from
 * BASE/HOST/path (the start and the tests point it at the sign-in stand-in on 127.0.0.1).
 */
public class AppConfig {
    static final String LOGIN_HOST = "login.account.example";

    private final Context context;
    public final String apiHost = ClientRegistration.API_PREFIX + "." + LOGIN_HOST;

    public AppConfig(Context context) {
        this.context = context.getApplicationContext();
    }

    public static String getHost(Context context) {
        return LOGIN_HOST;
    }

    /** The sign-in server's host, for this config's requests. */
    public String getHost() {
        return LOGIN_HOST;
    }

    public static String getLoginHost(Context context) {
        return LOGIN_HOST;
    }

    public String getClientID() {
        return context.getString(R.string.phoenix_client_id);
    }

    /** The redirect URI the sign-in server sends the code to (the app's scheme, see the manifest). */
    public static String getRedirectUri(Context context) {
        return context.getString(R.string.phoenix_redirect_uri);
    }

    /** The URL to fetch for a URL of the sign-in server, following the setting bus.login.base. */
    public static String toServer(String url) {
        String base = System.getProperty("bus.login.base");
        if (base == null || !url.startsWith("https://")) {
            return url;
        }
        return base + "/" + url.substring("https://".length());
    }
}
