/*
 * Supplies the start URL for a web screen bound to the account named by userName, and keeps that
 * screen only while the account is usable. getStartUrl builds an HTTPS URL on the configured host
 * from path, a done URL and the account's tcrumb. onCreate starts a token refresh whose result is
 * ignored. onStart re-reads the account on every start.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.net.Uri;
import android.os.Bundle;

import util.ObjectUtils;

public class AccountKeyActivity extends BaseWebActivity {
    protected Account accountSession;
    /**
     * getStartUrl overwrites an empty path with the default, so later calls reuse that default.
     */
    protected String path;

    @Override
    String getWebViewTag() {
        return "AccountKeyActivity";
    }

    @Override
    String getStartUrl() {
        // An empty URL is returned when the account for userName no longer exists.
        String buildUrl = "";
        AccountBase account = (AccountBase) AccountManager.getInstance(this).getAccount(userName);

        if (account == null) {
            return buildUrl;
        }

        // Defaults to the authorize module when no path was given.
        if (ObjectUtils.isEmpty(path)) {
            path = "account/module/authorize";
        }

        // appendEncodedPath does not escape its input, so path must already be URL-encoded.
        Uri.Builder uri = new BaseUri(new Uri.Builder())
                .build(this)
                .scheme("https")
                .authority(AppConfig.getHost(this))
                .appendEncodedPath(path)
                .appendQueryParameter("aembed", "1")
                .appendQueryParameter("done", BaseWebActivity.getDoneUrl(this))
                .appendQueryParameter("tcrumb", account.getTcrumb());

        buildUrl = uri.build().toString();
        return buildUrl;
    }

    void initSession() {
        accountSession = AccountManager.getInstance(this).getAccount(userName);

        // Both refresh callbacks are empty, so the screen neither waits for the refresh nor reacts
        // to its failure.
        if (accountSession != null) {
            ((AccountBase)accountSession).refreshToken(this, new RefreshCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(int error) {
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSession();
    }

    @Override
    protected void onStart() {
        super.onStart();
        accountSession = AccountManager.getInstance(this).getAccount(userName);

        // Finishes when the account is missing, signed out or inactive. This is rechecked on every
        // start.
        if (accountSession == null || !accountSession.isLoggedIn() || !accountSession.isActive()) {
            finish();
        }
    }
}
