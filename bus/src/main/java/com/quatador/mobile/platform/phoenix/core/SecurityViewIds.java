/*
 * Constants that give the security settings screen's views their values from the app's R.id. The
 * private constructor means the class is never instantiated.
 */
package com.quatador.mobile.platform.phoenix.core;

import com.quatador.mobile.client.android.abu.bus.R;

/** The security settings' view ids. */
public final class SecurityViewIds {
    private SecurityViewIds() {}

    /**
     * This toolbar id is the same one that ViewIds.toolbar holds.
     */
    public static final int toolbar = R.id.phoenix_toolbar;
    public static final int accountLockSwitch = R.id.phoenix_account_lock_switch;
    public static final int appLockSwitch = R.id.phoenix_app_lock_switch;
    public static final int appLockTimeoutLayout = R.id.phoenix_app_lock_timeout_layout;
    public static final int timeoutGroup = R.id.phoenix_app_lock_timeout_group;
}
