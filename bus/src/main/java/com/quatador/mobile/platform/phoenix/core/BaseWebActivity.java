/*
 * Hosts one page of the sign-in server in a WebView and routes the links the page follows.
 * onCreate lets a subclass pick its launch mode and views, then loads the start URL with extra
 * query parameters and headers. Every followed link goes through openOutside, which ends the
 * screen on the done URL, turns action URLs into handleAction calls, keeps web links in the
 * WebView and sends any other scheme to a screen of this app. When that screen hands the link back
 * through onNewIntent, the link becomes this screen's result.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import webview.WebviewLaunchMode;

/**
 * A library screen that shows one page of the sign-in server in a WebView. A link to a non-web
 * scheme (the sign-in redirect) is opened as an intent, which the redirect receiver hands back
 * here; the screen then finishes with that redirect as its result.
 */
public abstract class BaseWebActivity extends BaseActivity {
    protected WebView webView;
    /** The account whose page this is (the intent's "userName"). */
    String userName;

    abstract String getWebViewTag();

    /** The page to open; null opens none. */
    abstract String getStartUrl();

    protected Map<String, String> getExtraHeaders() {
        return new HashMap<>();
    }

    /** Query parameters added to the start page's URL; null adds none. */
    Map<String, Object> getExtraParams() {
        return null;
    }

    /** A local answer for a request of the page; null lets the WebView fetch it. */
    protected WebResourceResponse shouldInterceptRequest(String url) {
        return null;
    }

    // QR sign-in: the screen's launch mode, which a subclass picks before the page is set up
    WebviewLaunchMode launchMode = WebviewLaunchMode.DEFAULT_MODE;

    protected void applyLaunchMode() {
    }

    void setLaunchMode(WebviewLaunchMode mode) {
        launchMode = mode;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set, so the mode a subclass applies is in place before any
        // view or page exists.
        applyLaunchMode();
        userName = getIntent().getStringExtra("userName");
        setContentView(LayoutIds.activity_web);
        webView = findViewById(IdResources.phoenix_webview);
        setupView();
        webView.setTag(getWebViewTag());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The WebView calls this for every resource on one of its own threads, not the
                // main one; a null answer lets it fetch the resource itself.
                return BaseWebActivity.this.shouldInterceptRequest(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true stops the WebView from loading the link; false lets it load the
                // link as usual.
                return openOutside(request.getUrl());
            }
        });
        String url = getStartUrl();
        if (url != null) {
            webView.loadUrl(withExtraParams(url), getExtraHeaders());
        }
    }

    /** The screen's own set-up of its views (account key: the partial screen's look). */
    protected void setupView() {
    }

    String withExtraParams(String url) {
        Map<String, Object> params = getExtraParams();
        if (params == null) {
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // Each value is turned into text with String.valueOf, so an Integer 3 becomes "3" and
            // a null value the text "null"; the new parameters come after the start URL's own
            // query.
            builder.appendQueryParameter(param.getKey(), String.valueOf(param.getValue()));
        }
        return builder.build().toString();
    }

    /** Where a page goes once its job is done: the screen then finishes. */
    static String getDoneUrl(Context context) {
        // For a package com.example.app this gives com.example.app:/phoenix/done, a custom scheme
        // the WebView does not load itself.
        return context.getPackageName() + ":/phoenix/done";
    }

    /** Where a page sends an event: the last path segment names it, the query carries its data. */
    static String getActionUrl(Context context) {
        return context.getPackageName() + ":/phoenix/action/";
    }

    /** An event of the page (its link to the action URL); screens act on the ones they know. */
    protected void handleAction(Context context, String actionName, HashMap<String, String> params) {
    }

    // partner auth: the redirect receiver hands the redirect back to the web screen named here
    static final String REDIRECT_FROM = "com.quatador.mobile.platform.phoenix.core.BaseWebActivity.RedirectFrom";

    /** A link to another scheme than the web's (the redirect) goes to this app's receiver. */
    boolean openOutside(Uri uri) {
        // The done and action prefixes are checked before the scheme test because they use the
        // app's own scheme, which would otherwise go out as an intent; because this is a prefix
        // match, done?x=1 ends the screen too.
        if (uri.toString().startsWith(getDoneUrl(this))) {
            setResult(RESULT_OK);
            finish();
            return true;
        }
        if (uri.toString().startsWith(getActionUrl(this))) {
            HashMap<String, String> params = new HashMap<>();
            // For com.example.app:/phoenix/action/close?a=1&b=2 the action is close and params
            // holds a=1 and b=2; a repeated name keeps its first value.
            for (String name : uri.getQueryParameterNames()) {
                params.put(name, uri.getQueryParameter(name));
            }
            handleAction(this, uri.getLastPathSegment(), params);
            return true;
        }
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return false;
        }
        try {
            // setPackage limits the intent to this app's own screens, and REDIRECT_FROM names this
            // class so the receiver can hand the link back to it.
            startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage(getPackageName()).putExtra(REDIRECT_FROM, getClass().getName()));
        } catch (ActivityNotFoundException e) {
            // no screen of this app takes the link: the page stays as it is
        }
        return true;
    }

    /** The redirect receiver hands the redirect back: it is this screen's result. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent without data leaves the screen open; an intent with data is passed back whole
        // as the RESULT_OK result.
        if (intent.getData() != null) {
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
