/*
 * Shows a web page in a WebView for the title and URL passed as intent extras. Any link the page
 * tries to follow is handed to an outside app through an ACTION_VIEW intent rather than opened
 * inside the view.
 */
package com.weltevio.bustracker.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weltevio.bustracker.AppResources;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.data.AppConfig;

public class WebActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // BaseStopActivity's route-info action sets both extras before starting this screen.
        String title = intent.getStringExtra("title");
        String url = intent.getStringExtra("url");

        setContentView(AppResources.Layout.activity_web);

        setActionBarTitle(title);

        WebView webView = (WebView)findViewById(AppResources.Ids.web_view);

        if (webView != null) {
            webView.setVerticalScrollBarEnabled(false);

            // Pages are always fetched from the network rather than the WebView cache, and their
            // scripts are not run.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setJavaScriptEnabled(false);

            webView.loadUrl("file:///android_asset/index.html");
            webView.loadUrl(AppConfig.toServer(url));
            webView.setWebViewClient(new ExternalLinkClient());
        }
    }

    /**
     * Returning true from either override keeps the WebView from loading the link itself.
     */
    private class ExternalLinkClient extends WebViewClient {

        /**
         * Newer platforms call this overload with a request object and older ones call the string
         * overload below, so both must hand the link off the same way.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
            return true;
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
    }

}
