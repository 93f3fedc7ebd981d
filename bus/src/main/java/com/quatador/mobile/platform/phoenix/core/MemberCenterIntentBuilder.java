/*
 * Builds an intent for MemberCenterActivity with the page path from setHref and the user name
 * CurrentAccount gives for the context; without setHref the href extra is null.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;

/** Opens a page of the member centre for the current account. */
public class MemberCenterIntentBuilder {
    private String href;

    public MemberCenterIntentBuilder setHref(String href) {
        this.href = href;
        return this;
    }

    public Intent build(Context context) {
        return new Intent(context, MemberCenterActivity.class)
                .putExtra("href", href)
                .putExtra("userName", CurrentAccount.get(context));
    }
}
