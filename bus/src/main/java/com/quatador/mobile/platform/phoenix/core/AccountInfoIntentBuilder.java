/*
 * Builds an explicit intent for the account info activity, carrying the user name under a
 * package-prefixed extra key.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;

/** Opens an account's info screen (name, avatar, groups). */
public class AccountInfoIntentBuilder {
    private final String userName;

    public AccountInfoIntentBuilder(String userName) {
        this.userName = userName;
    }

    public Intent build(Context context) {
        // setClassName with a context takes the package from that context, so the activity must be
        // declared in the caller's app.
        return new Intent().setClassName(context, "com.quatador.mobile.platform.phoenix.core.AccountInfoActivity")
                .putExtra("com.quatador.mobile.platform.phoenix.core_account_user_name", userName);
    }
}
