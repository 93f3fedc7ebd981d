/*
 * Builds an explicit intent for the account key activity, passing the user name in the plain
 * "userName" extra rather than the prefixed key of the info screen's intent.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;

/** Opens the account key screen (push-approved sign-in) of an account. */
public class AccountKeyIntentBuilder {
    private final String userName;

    public AccountKeyIntentBuilder(String userName) {
        this.userName = userName;
    }

    public Intent build(Context context) {
        return new Intent().setClassName(context, "com.quatador.mobile.platform.phoenix.core.AccountKeyActivity")
                .putExtra("userName", userName);
    }
}
