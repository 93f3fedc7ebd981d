/*
 * Reports how a token refresh ended: success, or failure with an integer code.
 */
package com.quatador.mobile.platform.phoenix.core;

/** The end of an account's token refresh; the error is the AppAuth error code (or an HTTP status). */
public interface RefreshCallback {
    void onSuccess();

    void onError(int error);
}
