/*
 * Collects query parameters in one map and puts a copy of it on an explicit AuthActivity Intent.
 * setUserName, setSpecId and setParams all write that map, so a later call replaces an earlier
 * call's key.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/** Opens the sign-in (AuthActivity), optionally for a given user name or registration spec. */
public class SignInIntentBuilder {
    private final HashMap<String, Object> params = new HashMap<>();

    public SignInIntentBuilder setParams(Map<String, ?> params) {
        // putAll merges: keys set earlier stay unless the given map has them too.
        this.params.putAll(params);
        return this;
    }

    /** The user name offered on the login page (login_hint). */
    public SignInIntentBuilder setUserName(String userName) {
        params.put("login_hint", userName);
        return this;
    }

    public SignInIntentBuilder setUsername(String userName) {
        return setUserName(userName);
    }

    public SignInIntentBuilder setSpecId(String specId) {
        params.put("specId", specId);
        return this;
    }

    public Intent build(Context context) {
        Intent intent = new Intent(context, AuthActivity.class);
        if (!params.isEmpty()) {
            // A copy goes into the Intent, so later changes to this builder do not reach an Intent
            // already built. With no params the extra is left out entirely.
            intent.putExtra("com.quatador.mobile.platform.phoenix.core_CustomQueryParams", new HashMap<>(params));
        }
        return intent;
    }

    public Intent buildIntent(Context context) {
        return build(context);
    }
}
