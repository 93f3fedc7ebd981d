/*
 * Starts a user-info read through the account's verify call and only logs failures; a success
 * needs no further action here.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;

/** Brings an account's user info (name, e-mail, picture) up to date from the server, in the background. */
public class AccountRefresher {
    /** Reads the user info; without force, only for an account that is switched on. */
    public void refresh(Context context, Account account, boolean force) {
        // force skips the switched-on check; an inactive account refreshed without force is left
        // as it is.
        if (!force && !account.isActive()) {
            return;
        }
        ((AccountBase) account).verify(context, new AccountCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                AppUtils.logger.error("AccountRefresher", account.getUserName() + ": " + errorCode + " " + errorMessage);
            }
        });
    }

    /** Brings an account's user info up to date, as refresh(context, account, false); null: no account to refresh. */
    public void refresh(Context context, Account account) {
        if (account != null) {
            refresh(context, account, false);
        }
    }
}
