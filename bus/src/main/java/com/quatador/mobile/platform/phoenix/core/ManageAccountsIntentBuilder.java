/*
 * Builds the intent for ManageAccountsActivity. setup() has to be called before build(), because
 * build only sets the target class on the same Intent that already carries the launch-gate extra.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;

/** Opens the account management screen, which refuses to open without setup(). */
public class ManageAccountsIntentBuilder {
    private final Intent intent = new Intent();

    public ManageAccountsIntentBuilder setup() {
        intent.putExtra("internal_launch_gate", true);
        return this;
    }

    public Intent build(Context context) {
        return intent.setClass(context, ManageAccountsActivity.class);
    }
}
