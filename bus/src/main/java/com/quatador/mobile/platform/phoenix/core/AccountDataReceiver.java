/*
 * Handles an ordered broadcast whose result extras carry a cookie name ("cn") and value ("cv"),
 * and keeps the "fsc" cookie in line with the value held by the AccountManager singleton. Either
 * the incoming value is stored, or the stored value is written back into the extras for later
 * receivers.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class AccountDataReceiver extends BroadcastReceiver {
    /**
     * Has three outcomes. A non-empty value that differs from the stored one is saved with
     * setFsc(cookieVal, false). An empty value while a token is stored copies that token into
     * returnData under "fsc". In every other case, such as an equal value, nothing changes.
     */
    void syncFscCookie(final Context context, final Bundle returnData, final String cookieVal) {
        AccountManager instance = (AccountManager) com.quatador.mobile.platform.phoenix.core.AccountManager.getInstance(context);
        String currentFscToken = instance.getFsc();
        if (!TextUtils.isEmpty(cookieVal) && !cookieVal.equals(currentFscToken)) {
            instance.setFsc(cookieVal, false);
        } else if (TextUtils.isEmpty(cookieVal) && !TextUtils.isEmpty(currentFscToken)) {
            returnData.putString("fsc", currentFscToken);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Load the response data
        final Bundle resultExtras = getResultExtras(true);

        // Other actions skip the cookie handling and pass the extras on unchanged.
        if ("com.yahoo.android.account.cookie".equals(intent.getAction())) {
            final String cookieName = resultExtras.getString("cn");
            if (!TextUtils.isEmpty(cookieName)) {
                if ("fsc".equals(cookieName)) {
                    final String cookieValue = resultExtras.getString("cv");
                    syncFscCookie(context, resultExtras, cookieValue);
                }
            } else {
                // A missing or empty cookie name returns early, so setResultExtras is never called
                // for it.
                return;
            }
        }
        // Save the response data
        setResultExtras(resultExtras);
    }
}
