/*
 * Parses the server's JSON reply and keeps only its redirectPath field.
 */
package com.quatador.mobile.platform.phoenix.core;

import org.json.JSONException;
import org.json.JSONObject;

/** The server's answer to an account-key response: a redirect path when the answer needs the request's page. */
final class AuthResult {
    private final String redirectPath;

    private AuthResult(String redirectPath) {
        this.redirectPath = redirectPath;
    }

    /** The answer's JSON; null when it is none. */
    static AuthResult parse(String response) {
        try {
            // optString with a null fallback gives null when redirectPath is absent.
            return new AuthResult(new JSONObject(response).optString("redirectPath", null));
        } catch (JSONException e) {
            // Text that is not a JSON object gives null, so callers must check for null before
            // reading the path.
            return null;
        }
    }

    String getRedirectPath() {
        return redirectPath;
    }
}
