/*
 * Shows an account-key prompt page inside the parent web-view activity, either full screen or as a
 * dialog-styled sheet that slides in and out, as chosen by the show_partial_screen extra. Intent
 * extras are read before the parent's onCreate and again on every new intent, so the mode, path
 * and channel are set before setupView and getStartUrl use them. On each resume the session for
 * userName is looked up and the notification filter is updated for that user id. When the page
 * reports a yes or no action, the answer is queued to AccountKeyAuthService with the user id, path
 * and the page's actionPath, and the screen closes.
 */
package com.quatador.mobile.platform.phoenix.core;

import accountkeyres.Animations;
import accountkeyres.Ids;
import accountkeyres.Styles;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.HashMap;

import io.embrace.android.embracesdk.ViewSwazzledHooks;

public class AccountKeyNotificationActivity extends AccountKeyActivity {
    private boolean partialScreen;

    private String channel;

    View closeButton;

    /**
     * Missing extras leave partialScreen false and path or channel null; both onCreate and
     * onNewIntent rely on this to refresh all three values together.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        partialScreen = intent.getBooleanExtra("show_partial_screen", false);
        path = intent.getStringExtra("path");
        channel = intent.getStringExtra("channel");
    }

    @Override
    public String getWebViewTag() {
        return "AccountKeyNotificationActivity";
    };

    @Override
    protected String getStartUrl() {
        // The channel is appended only when it is non-empty, so a base URL plus channel "push"
        // becomes base?channel=push, while a null or empty channel returns the base URL unchanged.
        Uri.Builder uriBuilder = Uri.parse(super.getStartUrl()).buildUpon();
        if (!TextUtils.isEmpty(channel)) {
            uriBuilder.appendQueryParameter("channel", channel);
        }
        return uriBuilder.build().toString();
    }

    @Override
    protected void setupView() {
        // Partial mode uses the dialog theme and its own close button instead of the parent's view
        // setup; both modes then stretch the window to fill the screen.
        if (partialScreen) {
            setTheme(Styles.phoenix_MaterialTheme_Dialog_AccountKey);
            closeButton = findViewById(Ids.phoenix_close_button);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewSwazzledHooks.OnClickListener._preOnClick(this, view);
                    finish();
                }
            });
        } else {
            super.setupView();
        }
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-down exit animation is set right after super.finish so it replaces the default
        // close transition; full-screen mode keeps the default.
        if (partialScreen) {
            overridePendingTransition(0, Animations.slideVerticalDown);
        }

    }

    void loadAccount() {
        accountSession = AccountManager.getInstance(this).getAccount(userName);
        if (accountSession != null) {
            NotificationFilter.update(this, accountSession.getUserId());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // For InApp close animation
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras must be read before super.onCreate so partialScreen and channel already hold this
        // intent's values when the parent's creation steps run.
        readIntentExtras();
        super.onCreate(savedInstanceState);
        if (partialScreen) {
            overridePendingTransition(Animations.slideVerticalUp, 0);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // If we receive a second request for account key with data,
        // reinitialize session and reload the page.
        setIntent(intent);
        readIntentExtras();
        // String.valueOf turns a missing userName extra into the text "null" rather than a null
        // reference.
        userName = String.valueOf(getIntent().getStringExtra("userName"));

        initSession();
        webView.loadUrl(getStartUrl());
    }

    // account key (push side): the page's answer, "yes" or "no" with the server's path for it, goes
    // to the server through the service
    @Override
    protected void handleAction(Context context, String actionName, HashMap<String, String> params) {
        // Any other action name, or an action arriving before loadAccount has found a session, is
        // ignored and the screen stays open.
        if (accountSession != null && ("yes".equals(actionName) || "no".equals(actionName))) {
            AccountKeyAuthService.enqueueWork(context, new Intent("com.yahoo.android.account.auth." + actionName)
                    .putExtra("guid", accountSession.getUserId())
                    .putExtra("path", path)
                    .putExtra("actionPath", params.get("actionPath")));
            finish();
        }
    }

    @Override
    protected void onResume() {
        // The account is loaded before super.onResume so accountSession is already set when the
        // parent resumes.
        loadAccount();
        super.onResume();
    }
}
