/*
 * updateSecrets replaces secrets with a fresh pair on every call, so getSecret and getVerifier
 * have to be read from the same Secrets object. buildRequest only serialises the two strings it is
 * given into the JSON the page receives.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one-time secret the sign-in page asks for (getOTP): a fresh random secret and its verifier
 * (SHA-256, base64url), which the page sends to the server with the code it mails or texts. The
 * SMS code reader of Play services is not here, so register and unregister listen to nothing.
 */
public class OtpHelper {
    /**
     * Null until the first updateSecrets call.
     */
    Secrets secrets;
    public OtpHelper() {
    }

    /** A sender's reader, for the code texted to that phone number. */
    public OtpHelper(String userName) {
    }

    /** Listens for the code texted to the user's phone (no SMS reader here: nothing arrives). */
    public void start(Context context) {
        register(context);
    }

    public void register(Context context) {
    }

    public void unregister(Context context) {
    }

    public void updateSecrets() {
        // 32 random bytes encode to 43 base64url characters without padding (256 bits / 6 = 42.67,
        // rounded up).
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        String secret = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        try {
            // The verifier hashes the ASCII bytes of the encoded 43-character secret, not the raw
            // random bytes, so any check on the other side has to hash that same string.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.US_ASCII));
            secrets = new Secrets(secret, Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has to provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public String buildRequest(String secret, String verifier) {
        try {
            // A null secret or verifier makes put drop that key rather than fail.
            return new JSONObject().put("secret", secret).put("verifier", verifier).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Secrets {
        private final String secret;
        private final String verifier;

        Secrets(String secret, String verifier) {
            this.secret = secret;
            this.verifier = verifier;
        }

        public String getSecret() {
            return secret;
        }

        public String getVerifier() {
            return verifier;
        }
    }
}
