/*
 * Hosts the web view for the sign-in or registration URL that AuthActivity passes in. Page
 * requests to the getOTP, getgoogleaccount and getphonenumber paths are intercepted in
 * shouldInterceptRequest and answered by helpers created on first use. The system activity results
 * of those helpers come back through onActivityResult. regType decides whether device headers are
 * sent and how back navigation behaves. url, regType and siwgXhrTriggered survive re-creation.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;

public class AuthWebViewActivity extends BaseWebActivity {
    String regType;
    String url;

    @VisibleForTesting SiwgHandler siwgHandler;
    boolean siwgXhrTriggered = false;
    OtpHelper otpHelper;
    PhoneNumberHandler phoneRegHandler;

    @Override
    protected Map<String, String> getExtraHeaders() {
        // Registration flows send the formatted device id and the device secret as headers; every
        // other flow uses the base headers.
        if (isRegistrationFlow()) {
            HashMap<String, String> additionalHeaders = new HashMap<>();
            AccountStore accountStore = AccountManager.getInstance(this);
            additionalHeaders.put("sdk-device-id", AppUtils.formatDeviceId(new DeviceInfo().getDeviceId(getApplicationContext())));
            additionalHeaders.put("sdk-device-secret", ((AccountManager) accountStore).getDeviceSecret());
            return additionalHeaders;
        } else {
            return super.getExtraHeaders();
        }
    }

    @Override
    String getWebViewTag() {
        return "auth_webview";
    }

    @Override
    String getStartUrl() {
        if (url != null) {
            Uri.Builder builder = Uri.parse(url)
                                                 .buildUpon()
                                                 .appendQueryParameter("webview", "1");
            String vzAppToken = createAppTokenProvider().getAppToken();
            if (vzAppToken != null) {
                builder.appendQueryParameter("vzAppToken", vzAppToken);
            }
            return builder.build().toString();
        } else {
            return null;
        }
    }

    @Override
    protected WebResourceResponse shouldInterceptRequest(String url) {
        // Each intercepted path creates its helper on the first request and reuses it afterwards.
        // Any other URL falls through to the base class.
        if (url.startsWith("https://" + AppConfig.getHost(this) + "/phoenix/v1/getOTP")) {
            if (otpHelper == null) {
                initOtpHelper(this);
            }
            return buildOtpResponse();
        } else if (url.startsWith(WebResponseUtils.buildUrl(this, "/phoenix/getgoogleaccount"))) {
            if (siwgHandler == null) {
                siwgHandler = new SiwgHandler(this, true);
                // Saved in onSaveInstanceState so a re-created activity can rebuild the handler
                // before its activity result arrives.
                siwgXhrTriggered = true;
            }
            return siwgHandler.handleRequest(this, url);
        } else if (url.startsWith(WebResponseUtils.buildUrl(this, "/phoenix/v1/getphonenumber"))) {
            if (phoneRegHandler == null) {
                final String userName = getIntent().getStringExtra("com.quatador.mobile.platform.phoenix.core_PhoneNumberHint");
                phoneRegHandler = new PhoneNumberHandler(userName);
                // A phone number request resets the flag, so no SiwgHandler is rebuilt after
                // re-creation.
                siwgXhrTriggered = false;
            }
            return phoneRegHandler.handleRequest(this, url);
        }
        return super.shouldInterceptRequest(url);
    }

    @VisibleForTesting
    OtpHelper createOtpHelper() {
        return new OtpHelper();
    }

    @VisibleForTesting
    AppTokenProvider createAppTokenProvider() {
        return new AppTokenProvider(getApplication());
    }

    /**
     * Needs otpHelper to be set, which shouldInterceptRequest does first. updateSecrets runs
     * before every response, so each getOTP request is built from the secret and verifier read
     * after that update.
     */
    protected WebResourceResponse buildOtpResponse() {
        // refresh the secrets before building the response
        otpHelper.updateSecrets();
        OtpHelper.Secrets secrets = otpHelper.secrets;
        return WebResponseUtils.createResponse(otpHelper.buildRequest(secrets.getSecret(), secrets.getVerifier()));
    }

    /**
     * Registered here and unregistered in onStop.
     */
    void initOtpHelper(Context context) {
        otpHelper = createOtpHelper();
        otpHelper.register(context);
    }

    boolean isRegistrationFlow() {
        return "usernameregpst".equals(regType) ||
                "phonereg".equals(regType) ||
                "phoneregwithnodata".equals(regType);
    }

    /**
     * Back closes the activity at once in the usernameregpst flow or once a phone number handler
     * exists. Otherwise onBackPressed walks the web view history first.
     */
    boolean shouldFinishOnBack() {
        return "usernameregpst".equals(regType) ||
                phoneRegHandler != null;
    }

    @Override
    Map<String, Object> getExtraParams() {
        // Null when regType is empty, otherwise a map with the single regType entry.
        Map<String, Object> additionalParams = null;
        if (!TextUtils.isEmpty(regType)) {
            additionalParams = new HashMap<>();
            additionalParams.put("regType", regType);
        }
        return additionalParams;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Results are routed by request code to the helper that started them. The SiwgHandler
        // branch drops a result without data, while the phone handler receives it even when data
        // is null.
        if (requestCode == 4778) {
            if (data != null) {
                if (siwgHandler != null) {
                    siwgHandler.handleActivityResult(requestCode, resultCode, data, this);
                } else {
                    Telemetry.getInstance().logErrorMessage("xhr_request_handler_is_null", "SIWG handler is null");
                }
            }
        } else if (requestCode == 2777) {
            if (phoneRegHandler != null) {
                phoneRegHandler.handleActivityResult(requestCode, resultCode, data, this);
            } else {
                Telemetry.getInstance().logErrorMessage("xhr_request_handler_is_null", "Phone reg handler is null");
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (shouldFinishOnBack()) {
            finish();
        } else {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            url = savedInstanceState.getString("saved_url");
            regType = savedInstanceState.getString("saved_regType");
            siwgXhrTriggered = savedInstanceState.getBoolean("saved_is_siwg_XHR_triggered", false);
            // Rebuilds the handler when the saved flag was true, so the pending result has a
            // receiver.
            if (siwgXhrTriggered && siwgHandler == null) {
                siwgHandler = new SiwgHandler(this, false);
            }
        } else {
            url = getIntent().getStringExtra("url");
            regType = getIntent().getStringExtra("regType");
        }

        // super.onCreate runs in both branches because Android requires it. A missing url then
        // closes the activity at once.
        if (url == null) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("saved_url", url);
        savedInstanceState.putString("saved_regType", regType);
        savedInstanceState.putBoolean("saved_is_siwg_XHR_triggered", siwgXhrTriggered);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop() {
        if (otpHelper != null) {
            otpHelper.unregister(this);
        }
        super.onStop();
    }
}
