/*
 * Opens a web view on the path named by the comm_channel_path extra, on the configured host, for
 * the account named by the inherited userName. The done URL and the account's tcrumb are added as
 * query parameters. channelPath is read before super.onCreate runs. Back walks the web view
 * history before closing.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

public class CommChannelActivity extends BaseWebActivity {

    @VisibleForTesting
    String channelPath;

    @Override
    String getWebViewTag() {
        return "comm_channel_webview";
    }

    @Override
    String getStartUrl() {
        // An unknown account gives an empty start URL instead of null.
        AccountBase account = (AccountBase) AccountManager.getInstance(this).getAccount(userName);
        if (account != null) {
            return new BaseUri(new Uri.Builder())
                    .build(this)
                    .scheme("https")
                    .authority(AppConfig.getHost(this))
                    .appendEncodedPath(channelPath)
                    .appendQueryParameter("done", BaseWebActivity.getDoneUrl(this))
                    .appendQueryParameter("tcrumb", account.getTcrumb())
                    .build()
                    .toString();
        } else {
            return "";
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        channelPath = getIntent().getStringExtra("comm_channel_path");
        super.onCreate(savedInstanceState);
    }
}
