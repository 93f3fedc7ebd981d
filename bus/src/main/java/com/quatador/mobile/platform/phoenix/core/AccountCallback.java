/*
 * Contract for the end of an account user-info read: one of the two methods ends each read, and an
 * error carries a numeric code and a message.
 */
package com.quatador.mobile.platform.phoenix.core;

/** The end of reading an account's user info from the server. */
public interface AccountCallback {
    void onSuccess();

    void onError(int errorCode, String errorMessage);
}
