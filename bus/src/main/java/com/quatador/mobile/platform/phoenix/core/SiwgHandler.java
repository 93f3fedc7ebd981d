/*
 * Answers the page's request locally, with a fixed JSON error body from WebResponseUtils. It makes
 * no network call and launches no activity.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebResourceResponse;

/**
 * The sign-in page's "sign in with Google" request. Google's account picker (Play services) is not
 * here: the page is told that no Google account is available and goes on with its own form.
 */
public class SiwgHandler {
    public SiwgHandler(Activity activity, boolean fromRequest) {
    }

    public WebResourceResponse handleRequest(Activity activity, String url) {
        // Every URL gets this same body, served as UTF-8 application/json.
        return WebResponseUtils.createResponse("{\"error\":\"no_google_account\"}");
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
    }
}
