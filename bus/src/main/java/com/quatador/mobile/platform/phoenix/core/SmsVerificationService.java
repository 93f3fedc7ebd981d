/*
 * Runs SMS code requests in the background as JobIntentService work. enqueueSendCode and
 * enqueueVerifyCode pack the username, account type and code into an Intent, and onHandleWork
 * dispatches on its action. A send starts an OtpHelper, posts the phone number to the send_code
 * endpoint, and saves the response's referenceId in app preferences. A verify posts the trimmed
 * code with that saved referenceId to verify_code, and reading it also clears it, so each saved
 * referenceId goes into one verify body. Outcomes are reported only through telemetry and logging.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.core.app.JobIntentService;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsVerificationService extends JobIntentService {

    /**
     * Action strings select the branch in onHandleWork. The extra keys below are private, so work
     * intents come from the enqueue methods or createVerifyIntent.
     */
    private static final String ACTION_SEND_CODE = "com.quatador.mobile.platform.phoenix.core.action.ACTION_SEND_CODE";
    private static final String ACTION_VERIFY_CODE = "com.quatador.mobile.platform.phoenix.core.SmsVerificationService.ACTION_VERIFY_CODE";

    private static final String USER_NAME = "com.quatador.mobile.platform.phoenix.core.SmsVerificationService.userName";
    private static final String ACCOUNT_TYPE = "com.quatador.mobile.platform.phoenix.core.SmsVerificationService.accountType";
    private static final String CODE = "com.quatador.mobile.platform.phoenix.core.SmsVerificationService.code";

    /**
     * Preference key where the send_code response's referenceId waits for the next verify.
     */
    private static final String REFERENCE_ID = "com.quatador.mobile.platform.phoenix.core.referenceId";

    OtpHelper smsSender;

    public static void enqueueSendCode(Context context, String username, String accountType) {
        Intent intent = new Intent(context, SmsVerificationService.class);
        intent.setAction(ACTION_SEND_CODE);
        intent.putExtra(USER_NAME, username);
        intent.putExtra(ACCOUNT_TYPE, accountType);
        // Both kinds of work use the same job id 1001, the single id JobIntentService expects for
        // all work of one service class.
        enqueueWork(context, SmsVerificationService.class, 1001, intent);
    }

    public static void enqueueVerifyCode(Context context, String username, String code, String accountType) {
        enqueueWork(context, SmsVerificationService.class, 1001, createVerifyIntent(context, username, code, accountType));
    }

    @NonNull
    static Intent createVerifyIntent(Context context, final String username, final String code, final String accountType) {
        Intent intent = new Intent(context, SmsVerificationService.class);
        intent.setAction(SmsVerificationService.ACTION_VERIFY_CODE);
        intent.putExtra(SmsVerificationService.USER_NAME, username);
        intent.putExtra(SmsVerificationService.ACCOUNT_TYPE, accountType);
        intent.putExtra(SmsVerificationService.CODE, code);
        return intent;
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_SEND_CODE.equals(action)) {
                final String userName = intent.getStringExtra(USER_NAME);
                // A send without a username is dropped after a telemetry event; the account type
                // may be null.
                if (TextUtils.isEmpty(userName)) {
                    Telemetry.getInstance().logEvent("phnx_sms_action_send_code_no_username", null);
                    return;
                }
                final String accountType = intent.getStringExtra(ACCOUNT_TYPE);
                sendCode(userName, accountType);
            } else if (ACTION_VERIFY_CODE.equals(action)) {
                final String userName = intent.getStringExtra(USER_NAME);
                final String code = intent.getStringExtra(CODE);
                // A verify needs both code and username; if either is null or empty, the work ends
                // after logging.
                if (TextUtils.isEmpty(code) || TextUtils.isEmpty(userName)) {
                    Telemetry.getInstance().logEvent("phnx_sms_action_verify_code_missing_info", null);
                    return;
                }
                final String accountType = intent.getStringExtra(ACCOUNT_TYPE);
                verifyCode(getApplicationContext(), userName, accountType, code);
            }
        }
    }

    private String buildUrl(final Context context, final AppConfig config, final String urlStr) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority(config.getHost())
                .appendEncodedPath(Uri.parse(urlStr).getEncodedPath());

        Uri uri = new BaseUri(builder)
                .build(context)
                .build();
        return uri.toString();
    }

    private String buildSendCodeUrl(final Context context, final AppConfig config) {
        return buildUrl(context, config, "api/v3/users/@me/services/send_code");
    }

    private String buildVerifyCodeUrl(final Context context, final AppConfig config) {
        return buildUrl(context, config, "api/v3/users/@me/services/verify_code");
    }

    @VisibleForTesting
    JSONObject buildVerifyCodeBody(final String code) throws JSONException {
        JSONObject body = new JSONObject();
        // Trimming drops any spaces entered around the code before it is sent.
        body.put("code", code.trim());
        // Reading the referenceId clears it from preferences before the request is even sent. With
        // none saved, the body carries an empty string.
        body.put("referenceId", loadReferenceId(getApplicationContext()));
        return body;
    }

    JSONObject buildSendCodeBody(final String username) throws JSONException {
        JSONObject body = new JSONObject();
        // The username is taken as digits without a leading plus: "4412345" becomes "+4412345".
        // The email is always sent empty, and appId is the app's package name.
        body.put("phoneNumber", "+" + username);
        body.put("email", "");
        body.put("appId", getApplicationContext().getPackageName());
        return body;
    }

    @NonNull
    ApiClient getApiClient() {
        return ApiClient.getInstance();
    }

    String loadReferenceId(Context context) {
        String referenceId = AppStorage.AppPrefs.getSharedPreferences(context)
                .getString(REFERENCE_ID, "");
        saveReferenceId(context, ""); // clear after reading
        return referenceId;
    }

    void saveReferenceId(Context context, String referenceId) {
        AppStorage.AppPrefs.putString(context, REFERENCE_ID, referenceId);
    }

    void sendCode(final String username, final String accountType) {
        // The OtpHelper for this username is started before the server is asked to send the code.
        smsSender = createSmsSender(username);
        smsSender.start(getApplicationContext());
        sendCodeRequest(getApplicationContext(), username, accountType);
    }

    @NonNull
    OtpHelper createSmsSender(final String username) {
        return new OtpHelper(username);
    }

    void sendCodeRequest(final Context context, final String username,
                         final String accountType) {
        // The account type selects the AppConfig whose host the URL is built on.
        AppConfig config = SeverityParser.INSTANCE.parse(getApplicationContext(), accountType);
        String sendCodeUrl = buildSendCodeUrl(context, config);
        JSONObject sendCodeBody;
        try {
            sendCodeBody = buildSendCodeBody(username);
        } catch (JSONException e) {
            // A body that cannot be built ends the send with no request and no telemetry.
            return;
        }

        ApiClient.ApiCallback callback = new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(@Nullable String result) {
                // A null body logs and stores nothing. A non-null body logs success before
                // parsing; if it lacks a string referenceId, the parse error is logged and the
                // saved referenceId stays unchanged.
                if (result != null) {
                    try {
                        Telemetry.getInstance().logEvent("phnx_sms_verification_send_code_success", null);
                        String referenceId = new JSONObject(result).getString("referenceId");
                        saveReferenceId(context, referenceId);
                    } catch (JSONException e) {
                        AppUtils.logger.error("SmsVerificationSvc", "Unable to parse the response body for sendCode call " + e.toString());
                    }
                }
            }

            @Override
            public void onFailure(int responseCode, @Nullable ApiException e) {
                final String reason = (e != null) ? e.getMessage() : null;
                Telemetry.getInstance().logWithCode("phnx_sms_verification_send_code_failure", responseCode, reason);
            }
        };
        // The callbacks only log and store, and report nothing back to whoever enqueued the work.
        getApiClient().send(context, username, sendCodeUrl, sendCodeBody, callback);
    }

    @VisibleForTesting
    void verifyCode(final Context context, final String username, final String accountType,
                    final String code) {
        AppConfig config = SeverityParser.INSTANCE.parse(getApplicationContext(), accountType);
        JSONObject verifyCodeBody;
        try {
            // The body, and with it the referenceId, is built before the URL. A JSONException ends
            // the verify silently.
            verifyCodeBody = buildVerifyCodeBody(code);
        } catch (JSONException e) {
            return;
        }

        String verifyCodeUrl = buildVerifyCodeUrl(context, config);

        getApiClient().send(context, username, verifyCodeUrl, verifyCodeBody, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(@Nullable String result) {
                Telemetry.getInstance().logEvent("phnx_sms_verification_verify_code_success", null);
            }

            @Override
            public void onFailure(int responseCode, @Nullable ApiException e) {
                final String reason = (e != null) ? e.getMessage() : null;
                Telemetry.getInstance().logWithCode("phnx_sms_verification_verify_code_failure", responseCode, reason);
            }
        });
    }
}
