/*
 * Builds an intent for the member-centre activity, named by its class-name string, that opens the
 * personal info page for the given user name rather than for the current account.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;

/** Opens an account's profile page of the member centre. */
public class ProfileIntentBuilder {
    private final String userName;

    public ProfileIntentBuilder(String userName) {
        this.userName = userName;
    }

    public Intent build(Context context) {
        return new Intent().setClassName(context, "com.quatador.mobile.platform.phoenix.core.MemberCenterActivity")
                .putExtra("userName", userName)
                .putExtra("href", "account/personalinfo");
    }
}
