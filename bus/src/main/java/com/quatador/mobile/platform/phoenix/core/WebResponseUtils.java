/*
 * Builds URLs on the configured sign-in host, and wraps JSON text as a WebView response, as
 * SiwgHandler does for its fixed answer.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/** Local JSON answers to the sign-in page's requests. */
public final class WebResponseUtils {
    private WebResponseUtils() {}

    /** The sign-in server's URL of the path. */
    public static String buildUrl(Context context, String path) {
        return "https://" + AppConfig.getHost(context) + path;
    }

    public static WebResourceResponse createResponse(String json) {
        return new WebResourceResponse("application/json", "UTF-8",
                new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }
}
