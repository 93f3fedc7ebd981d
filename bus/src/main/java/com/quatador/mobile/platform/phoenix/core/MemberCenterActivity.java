/*
 * Opens a web page on the configured host over https. The path comes from the "href" extra, with
 * embed, done and tcrumb query parameters added and clientAuth added when present. href and
 * clientAuth come from the intent on first launch and from the saved bundle after recreation. Both
 * are assigned before super.onCreate runs.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.net.Uri;
import android.os.Bundle;

/**
 *  MemberCenterActivity loads Member Center
 */

public class MemberCenterActivity extends BaseWebActivity {
    String href;
    String clientAuth;

    @Override
    String getWebViewTag() {
        return "member_center";
    }

    @Override
    String getStartUrl() {
        // One leading slash is dropped, so "/account" becomes "account"; appendEncodedPath then
        // adds it without encoding it again.
        String path = href.startsWith("/") ? href.substring(1) : href;

        // The tcrumb below comes from the account found by userName.
        AccountBase account = (AccountBase) AccountManager.getInstance(this).getAccount(userName);

        Uri.Builder builder = new BaseUri(new Uri.Builder()).build(this)
                .scheme("https")
                .authority(AppConfig.getHost(this))
                .appendEncodedPath(path)
                .appendQueryParameter("aembed", "1")
                .appendQueryParameter("done", getDoneUrl(this))
                .appendQueryParameter("tcrumb", account.getTcrumb());

        // clientAuth is added only when one was provided.
        if (clientAuth != null) {
            builder.appendQueryParameter("clientAuth", clientAuth);
        }

        return builder.build().toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After recreation the saved values take precedence over the intent extras.
        if (savedInstanceState != null) {
            href = savedInstanceState.getString("saved_href");
            clientAuth = savedInstanceState.getString("saved_clientAuth");

        } else {
            href = getIntent().getStringExtra("href");
            clientAuth = getIntent().getStringExtra("clientAuth");
        }

        // Called last so both fields are set before the base class's onCreate runs.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("saved_href", href);
        outState.putString("saved_clientAuth", clientAuth);
        super.onSaveInstanceState(outState);
    }
}
