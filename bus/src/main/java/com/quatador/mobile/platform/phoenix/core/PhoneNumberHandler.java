/*
 * Replies to the sign-in page's phone-number request with the stored hint as a one-field JSON
 * body.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import org.json.JSONObject;

/** The sign-in page's request for the phone number to register: the hint the app was given. */
public class PhoneNumberHandler {
    private final String phoneNumberHint;

    public PhoneNumberHandler(String phoneNumberHint) {
        this.phoneNumberHint = phoneNumberHint;
    }

    public WebResourceResponse handleRequest(Activity activity, String url) {
        // A null hint becomes "", so the reply always carries a string field and never a JSON
        // null.
        String number = TextUtils.isEmpty(phoneNumberHint) ? "" : phoneNumberHint;
        // JSONObject.quote adds the quotes and escapes the content, so a hint containing a quote
        // or backslash still yields valid JSON.
        return WebResponseUtils.createResponse("{\"phoneNumber\":" + JSONObject.quote(number) + "}");
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
    }
}
