/*
 * An immutable failure value handed to AuthHelper.AuthCallback. appAuthError tells which set of
 * codes code belongs to, so it is read against the right one.
 */
package com.quatador.mobile.platform.phoenix.core;

/** Why a sign-in failed: an AppAuth error code, or one of the library's own. */
public class AuthError {
    private final int code;
    private final String message;
    private final boolean appAuthError;

    public AuthError(int code, String message, boolean appAuthError) {
        this.code = code;
        this.message = message;
        this.appAuthError = appAuthError;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isAppAuthError() {
        return appAuthError;
    }
}
