/*
 * Callers must check the result for null before starting an activity with it. The event does not
 * change the answer.
 */
package com.quatador.mobile.platform.phoenix.delight;

import android.content.Context;
import android.content.Intent;

/**
 * The optional delight pages' entry. The sign-in server has no delight campaigns for this app, so
 * there is never a page to open (null), which the account screens take as "nothing to show".
 */
public class DelightIntentBuilder {
    public Intent build(Context context, DelightEvent event) {
        return null;
    }
}
