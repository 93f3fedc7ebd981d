/*
 * Describes a signed-in account for callers: who it is, whether it is signed in and switched on,
 * and the tokens and cookies they attach to server requests. AccountBase implements it.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;

import java.net.HttpCookie;
import java.util.List;

/** A signed-in account of the sign-in server, as the library's screens and the app read it. */
public interface Account {
    /** The name the account signed in with; the account's key in the store. */
    String getUserName();

    /** The server's id of the user (guid). */
    String getUserId();

    String getDisplayName();

    String getEmail();

    String getImageUrl();

    /** Signed in and switched on for this app. */
    boolean isActive();

    /** Holds tokens (signed in), whether switched on or not. */
    boolean isLoggedIn();

    String getAccessToken(Context context);

    /** "Bearer token" for the Authorization header. */
    String getAuthHeader(Context context);

    String getAuthToken();

    String getSessionToken();

    List<HttpCookie> getCookies();
}
