/*
 * Callback for a sign-in, whose failures come in two coarse kinds: network, or anything else.
 */
package com.quatador.mobile.platform.phoenix.core;

/** The end of making an account ready to use (a valid token), may be called off the main thread. */
public interface SignInCallback {
    enum SignInError {
        GENERAL_ERROR,
        NETWORK_ERROR
    }

    void onSuccess();

    void onError(SignInError error);
}
