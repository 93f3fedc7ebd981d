/*
 * Reports the end of switching an account on: onSuccess, or onError with one of two reasons
 * telling the caller whether to retry later or ask for a new sign-in.
 */
package com.quatador.mobile.platform.phoenix.core;

/** The end of switching an account on for this app. */
public interface AccountSwitchCallback {
    enum AccountSwitchError {
        /** The server could not be reached: try again later. */
        NETWORK_ERROR,
        /** The account's session is no longer valid: sign in again. */
        SIGN_IN_REQUIRED
    }

    void onSuccess();

    void onError(AccountSwitchError error);
}
