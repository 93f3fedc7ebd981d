/*
 * Runs a sign-in or sign-up. startSignIn builds the authorization request from the launching
 * intent's custom query params and any stored deeplink values, hands it to an AuthHelper and opens
 * AuthWebViewActivity for a result. The redirect comes back through onActivityResult or
 * onNewIntent into handleRedirectIntent, which lets AuthHelper process the redirect and report to
 * handleAuthResult. handleAuthResult logs telemetry and settles the deeplink bookkeeping, then
 * either finishes with a result or shows a blocking failure dialog that finishes when dismissed.
 * authHelper, originData, regType, redirected and stopped survive re-creation through
 * onSaveInstanceState and onCreate.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;

import androidx.annotation.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;

import net.openid.appauth.AuthorizationException;

import org.json.JSONException;

import util.ObjectUtils;

public class AuthActivity extends BaseActivity {

    private String originData; //origin of the launch, reported in telemetry
    private String flowType;  //the "prompt" custom query param, reported in telemetry as p_flow_type
    private String desktopSessionId = ""; // desktop session id from a stored deeplink
    /**
     * Username taken from a stored deeplink in startSignIn. It is not saved across re-creation, so
     * after a restore it is back to empty and completeDeeplinkLogin parses the stored deeplink
     * again.
     */
    private String userName = "";

    //track if AuthActivity is stopped
    private boolean stopped;

    //track if signin redirect happens yet
    private boolean redirected;

    //track when the redirect login starts
    private long startTime;

    //cache a copy of AuthHelper
    AuthHelper authHelper;

    //cache accountmanager instance
    private AccountManager accountManager;

    /**
     * Spec id of the request, from the custom params or the string resource default. It is
     * forwarded to the web view as regType, added to result telemetry and saved across
     * re-creation.
     */
    @VisibleForTesting
    String regType;

    /**
     * Read from the redirect intent extra in handleRedirectIntent, with false when the extra is
     * absent, and copied into any non-null result intent by finishWithResult.
     */
    boolean federatedIdp = false;

    /**
     * Looked up on each call. Every deeplink key this class uses is read from and removed from
     * this store.
     */
    private SharedPreferences getPrefs() {
        return AppStorage.AppPrefs.getSharedPreferences(getApplicationContext());
    }

    /**
     * On a successful result, reports the completion of a deeplink based login.
     * Clears the stored deeplink values once at least one account exists.
     * @param resultCode Identifies return code.
     */
    private void clearDeeplinkState(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            completeDeeplinkLogin(data);
        }
        // Runs for every result code, not only success, but clears only once an account exists. A
        // first sign-in that fails with no accounts therefore keeps the deeplink for the next
        // attempt.
        if(accountManager.getAccounts().size() > 0) {
            // The shown flag is removed together with the deeplink, and only when the deeplink key
            // itself is present.
            if(getPrefs().contains("app_authenticator_deeplink")) {
                getPrefs()
                        .edit()
                        .remove("app_authenticator_deeplink")
                        .remove("app_authenticator_deeplink_shown")
                        .apply();
            }
        }
    }

    /**
     * Logic for Dynamic Link based flow completion metrics.
     * This condition will only trigger if a deeplink user name and desktop session id are known
     * @param data Data that will check
     */
    private void completeDeeplinkLogin(Intent data) {
        // Prefers the values captured in startSignIn. The stored deeplink is parsed only when the
        // in-memory username is empty, e.g. after re-creation reset userName to "".
        String username = userName;
        String cachedDeeplink = getPrefs().getString("app_authenticator_deeplink", "");
        HashMap<String, String> deeplinkValues = new HashMap<>();
        if(TextUtils.isEmpty(username) && !TextUtils.isEmpty(cachedDeeplink)) {
            deeplinkValues = AppUtils.parseQueryParameters(Uri.parse(cachedDeeplink));
            username = deeplinkValues.get("username");
        }
        String desktopSessionId = this.desktopSessionId;
        // The session id falls back to the parsed map only when that parse happened above. A known
        // in-memory username with an empty session id therefore queues no callback.
        if(TextUtils.isEmpty(desktopSessionId) && !deeplinkValues.isEmpty()) {
            desktopSessionId = deeplinkValues.get("desktopSessionID");
        }

        if (!TextUtils.isEmpty(username) && username != null) {
            // The callback is queued only when the returned intent's username equals the deeplink
            // username, so signing in as a different account logs nothing. data is dereferenced
            // here, so this path needs a result intent.
            if (!TextUtils.isEmpty(desktopSessionId)
                    && desktopSessionId != null
                    && username.equals(data.getStringExtra("username"))
            ) {
                Telemetry.getInstance().logEvent("phnx_completed_login_after_dynamic_link_download", null);
                AppAuthenticatorDeviceCallbackWorker.enqueueDeviceCallback(getApplicationContext(), username, desktopSessionId);
            }
        }
    }

    /**
     * Sets up time statistics and a basic set of telemetry params, then kicks off the next stage of authorizing.
     */
    private void startRedirectLogin(Uri uri) {
        // Base for the p_dur value that handleAuthResult logs on success, so the measured time
        // covers everything from here to the success callback.
        startTime = System.currentTimeMillis();
        Map<String, Object> params = Telemetry.buildParams(null, originData);
        if (!TextUtils.isEmpty(flowType)) {
            params.put("p_flow_type", flowType);
        }
        if (AppStorage.shouldUseAppLink(this)) {
            params.put("pl1", "useAppLink");
        }
        Telemetry.getInstance().logEvent("phnx_sign_in_redirect", params);
        // AuthHelper reports back through handleAuthResult with a result code, the result intent
        // and an optional AuthError.
        authHelper.handleAuthRedirect(this, uri, this::handleAuthResult);
    }

    /**
     * Reports the login failure to telemetry and shows the failure dialog.
     * @param data
     * @param params
     * @param error
     */
    private void reportLoginFailure(Intent data, Map<String, Object> params, AuthError error) {
        int errorCode;
        String errorMessage;

        // A null error still logs the failure and shows the generic dialog, but without error_code
        // or p_e_msg.
        if (error != null) {
            // AppAuth authorization request errors map to codes 1 to 8. Any other AppAuth code
            // becomes 9 with the raw code in the message, e.g. code 42 gives "code: 42, desc:
            // ...". Non-AppAuth errors keep their own code and message.
            if (error.isAppAuthError()) {
                if (AuthorizationException.AuthorizationRequestErrors.INVALID_REQUEST.code == error.getCode()) {
                    errorCode = 1;
                    errorMessage = "Invalid request";
                } else if (AuthorizationException.AuthorizationRequestErrors.UNAUTHORIZED_CLIENT.code == error.getCode()) {
                    errorCode = 2;
                    errorMessage = "Unauthorized client";
                } else if (AuthorizationException.AuthorizationRequestErrors.ACCESS_DENIED.code == error.getCode()) {
                    errorCode = 3;
                    errorMessage = "Access denied";
                } else if (AuthorizationException.AuthorizationRequestErrors.UNSUPPORTED_RESPONSE_TYPE.code == error.getCode()) {
                    errorCode = 4;
                    errorMessage = "Unsupported response type";
                } else if (AuthorizationException.AuthorizationRequestErrors.INVALID_SCOPE.code == error.getCode()) {
                    errorCode = 5;
                    errorMessage = "Invalid scope";
                } else if (AuthorizationException.AuthorizationRequestErrors.SERVER_ERROR.code == error.getCode()) {
                    errorCode = 6;
                    errorMessage = "Server error";
                } else if (AuthorizationException.AuthorizationRequestErrors.TEMPORARILY_UNAVAILABLE.code == error.getCode()) {
                    errorCode = 7;
                    errorMessage = "Temporarily unavailable";
                } else if (AuthorizationException.AuthorizationRequestErrors.CLIENT_ERROR.code == error.getCode()) {
                    errorCode = 8;
                    errorMessage = "Client error";
                } else {
                    errorMessage = String.format("code: %s, desc: %s", Integer.valueOf(error.getCode()), error.getMessage());
                    errorCode = 9;
                }
            } else {
                errorCode = error.getCode();
                errorMessage = error.getMessage();
            }
            params.put("error_code", errorCode);
            params.put("p_e_msg", errorMessage);
        }
        if (AppStorage.shouldUseAppLink(this)) {
            params.put("pl1", "useAppLink");
        }
        Telemetry.getInstance().logEvent("phnx_sign_in_failure", params);
        // Whatever error_code was logged, the dialog always finishes with 9001, so the caller
        // receives the same result code for every failure reported here.
        showFailureDialog(error, 9001, data);
    }

    /**
     * runOnUiThread lets this be called from any thread. Network errors get the general error text
     * and all others the auth error text; the activity finishes only when the dialog button is
     * tapped.
     */
    private void showFailureDialog(AuthError error, int errorCode, Intent data) {
        DialogAction dialogAction = () -> finishAfterDialog(errorCode, data);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (error != null && AuthorizationException.GeneralErrors.NETWORK_ERROR.code == error.getCode()) {
                    createDialog(getString(StringResources.phoenix_auth_general_error), dialogAction);
                } else {
                    createDialog(getString(StringResources.phoenix_auth_error), dialogAction);
                }
            }
        });
    }

    private interface DialogAction {
        void run();
    }

    private void finishAfterDialog(int errorCode, Intent data) {
        finishWithResult(errorCode, data);
    }

    /**
     * Dismisses before running the action, so the dialog is closed before finishWithResult
     * finishes the activity.
     */
    private static void dismissAndRun(Dialog dlg, DialogAction action, View v) {
        dlg.dismiss();
        action.run();
    }

    /**
     * Builds the auth request from the custom query params and any stored deeplink values,
     * then starts the auth web view flow to log in or sign up an account.
     */
    private void startSignIn() {
        Intent intent = getIntent();
        String origin = intent.getStringExtra("com.quatador.mobile.platform.phoenix.core.OriginData");
        // A missing extra gives null, which the isNullOrEmpty checks below treat like an empty
        // map.
        HashMap<String, Object> customQueryParams = (HashMap<String, Object>) intent.getSerializableExtra("com.quatador.mobile.platform.phoenix.core_CustomQueryParams");
        Map<String, Object> params = Telemetry.buildParams(null, origin);
        originData = origin;
        HashMap<String, Object> requestParams = new HashMap<>();

        if (DeeplinkChecker.hasUnprocessedDeeplink()) {
            Telemetry.getInstance().logEvent("phnx_dynamic_link_not_processed_before_login", null);
        }

        // Deeplink values go into requestParams first, so a custom query param with the same key
        // overrides them through the later putAll.
        if (getPrefs().contains("app_authenticator_deeplink")) {
            if(accountManager.getAccounts().size() > 0) {
                AppStorage.AppPrefs.putBoolean(getApplicationContext(), "app_authenticator_deeplink_shown", true);
            }
            HashMap<String, String> deeplinkValues = AppUtils.parseQueryParameters(Uri.parse(getPrefs().getString("app_authenticator_deeplink", "")));
            desktopSessionId = deeplinkValues.get("desktopSessionID");
            userName = deeplinkValues.get("username");
            requestParams.putAll(deeplinkValues);
        }

        String specId = null;
        if (!ObjectUtils.isNullOrEmpty(customQueryParams)) {
            String flowTypeParam = (String) customQueryParams.get("prompt");
            if (!TextUtils.isEmpty(flowTypeParam)) {
                flowType = flowTypeParam;
                params.put("p_flow_type", flowTypeParam);
            }
            specId = (String) customQueryParams.get("specId");
            requestParams.putAll(customQueryParams);
        }
        // The resource spec id applies only when no specId key was supplied. Custom params with
        // specId "x" keep "x". With no specId anywhere and a resource value "y", both
        // requestParams and regType get "y". A specId that comes only from the deeplink stays in
        // the request but leaves regType null.
        String defaultSpecId = getString(StringResources.phoenix_spec_id);
        if (!TextUtils.isEmpty(defaultSpecId) && !requestParams.containsKey("specId")) {
            requestParams.put("specId", defaultSpecId);
            specId = defaultSpecId;
        }

        if (AppStorage.shouldUseAppLink(this)) {
            params.put("pl1", "useAppLink");
        }

        // Acceptance is logged as it was before being forced on, so pl2 records the device's prior
        // setting.
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager.acceptCookie()) {
            params.put("pl2", "acceptCookie");
        } else {
            params.put("pl2", "notAcceptCookie");
        }
        cookieManager.setAcceptCookie(true);
        Telemetry.getInstance().logEvent("phnx_sign_in_start", params);
        // onSaveInstanceState saves authHelper, so it must be set before the activity can be
        // saved.
        authHelper = new AuthHelper(this, requestParams);
        authHelper.bind(this);
        regType = specId;

        Intent webIntent = new Intent(this, AuthWebViewActivity.class);
        String loginHint = ObjectUtils.isNullOrEmpty(customQueryParams) ? null : (String) customQueryParams.get("login_hint");

        if (!TextUtils.isEmpty(regType)) {
            webIntent.putExtra("regType", regType);
        }
        if (!TextUtils.isEmpty(loginHint)) {
            webIntent.putExtra("userName", loginHint);
        }
        webIntent.putExtra("com.quatador.mobile.platform.phoenix.core_PhoneNumberHint",
                intent.getStringExtra("com.quatador.mobile.platform.phoenix.core_PhoneNumberHint"));
        // The web view receives the full authorization URL built from requestParams and appends
        // its own query parameters to it.
        webIntent.putExtra("url", authHelper.getAuthRequestBuilder().build().toUri().toString());
        webIntent.setAction("phoenix_sign_in");
        // The result of AuthWebViewActivity comes back in onActivityResult.
        startActivityForResult(webIntent, 3333);
    }

    /**
     * For a result carrying a username, the stored account's session is cleared before the new
     * username is saved, so clearStoredSession still reads the previous value.
     */
    private void finishWithResult(int resultCode, Intent data) {
        if (data != null) {
            String userName = data.getStringExtra("username");
            if (!TextUtils.isEmpty(userName)) {
                clearStoredSession();
                SessionStore.saveUserName(getApplicationContext(), userName);
            }
            data.putExtra("federatedIdp", federatedIdp);
        }
        setResult(resultCode, data);
        finish();
    }

    /**
     * The dialog is neither cancelable nor closed by an outside touch, so the button is the only
     * way to reach the action. It is not shown when the activity is already finishing.
     */
    private void createDialog(String response, DialogAction action)
    {
        Dialog dlg = new Dialog(this);
        DialogUtils.setupDialog(
                dlg,
                response,
                getString(StringResources.phoenix_dialog_button),
                (v) -> dismissAndRun(dlg, action, v));
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        if (!isFinishing()) {
            dlg.show();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the fade transition on every finish, including the one in finishWithResult.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Clears the session of the account whose id SessionStore holds. Nothing happens when no id is
     * stored or no account has that id.
     */
    void clearStoredSession() {
        String accountId = getStoredAccountId();
        if (!TextUtils.isEmpty(accountId)) {
            AccountBase account = (AccountBase) AccountManager.getInstance(getApplicationContext()).getAccount(accountId);
            if (account != null) {
                account.clearSession(getApplicationContext(), null);
            }
        }
    }

    @VisibleForTesting
    String getStoredAccountId() {
        return SessionStore.getUserName(getApplicationContext());
    }

    /**
     * Shared entry for redirects from onActivityResult and onNewIntent. If authHelper is null,
     * e.g. because the JSON restore in onCreate failed, it reports 9001 with error 14 instead of
     * continuing.
     */
    void handleRedirectIntent(Intent data) {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        redirected = true;
        Uri uri = data.getData();
        federatedIdp = data.getBooleanExtra("com.quatador.mobile.platform.phoenix.core.AuthActivity.federatedIdp", false);

        if (authHelper != null) {
            startRedirectLogin(uri);
        } else {
            handleAuthResult(
                    9001,
                    null,
                    new AuthError(
                            14,
                            "AuthHelper empty error: AuthHelper is null",
                            false));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result without data, and any code other than OK or CANCELED, gets no
        // handling here.
        if (resultCode == RESULT_OK && data != null) {
            handleRedirectIntent(data);
        } else if (resultCode == RESULT_CANCELED) {
            handleAuthResult(RESULT_CANCELED, null, null);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_auth);
        accountManager = (AccountManager) AccountManager.getInstance(this);


        // restore state if it's re-created
        if (savedInstanceState != null) {
            originData = savedInstanceState.getString("com.quatador.mobile.platform.phoenix.core.OriginData");
            redirected = savedInstanceState.getBoolean("com.quatador.mobile.platform.phoenix.core.AuthActivity.Redirected");
            regType = savedInstanceState.getString("com.quatador.mobile.platform.phoenix.core.AuthActivity.RegType");
            stopped = savedInstanceState.getBoolean("com.quatador.mobile.platform.phoenix.core.AuthActivity.AuthActivityStopped");
            try {
                // AuthHelper rebuilds its request from the bundle written by saveState. A JSON
                // failure ends the flow through handleAuthResult with error 15 and leaves
                // authHelper null.
                authHelper = new AuthHelper(savedInstanceState);
                authHelper.bind(this);
            } catch (JSONException e) {
                AppUtils.logger.error("AuthActivity", "Exception while parsing auth request as a json string:" + e);
                handleAuthResult( 9001,
                        null,
                        new AuthError(15,
                                "AuthHelper init failed because of JSON Exception", false) );
            }

        } else {
            // A fresh launch starts sign-in immediately. A re-created one waits for the redirect
            // instead of starting again.
            startSignIn();
        }
    }

    @Override
    protected void onDestroy() {
        if (authHelper != null) {
            // Skipped when the restore failed before authHelper was assigned.
            authHelper.dispose();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A redirect that arrives as a new intent takes the same path as a returned web view
        // result.
        handleRedirectIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopped = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // authHelper is null when the restore failed. The remaining keys are written either way.
        if (authHelper != null) {
            authHelper.saveState(outState);
        }

        outState.putString("com.quatador.mobile.platform.phoenix.core.OriginData", originData);
        outState.putBoolean("com.quatador.mobile.platform.phoenix.core.AuthActivity.Redirected", redirected);
        outState.putBoolean("com.quatador.mobile.platform.phoenix.core.AuthActivity.AuthActivityStopped", stopped);
        outState.putString("com.quatador.mobile.platform.phoenix.core.AuthActivity.RegType", regType);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    /**
     * Ends every flow. Params are built, and deeplink state is settled for any code. Then
     * RESULT_OK logs success and timing, 9001 goes to the failure dialog, RESULT_CANCELED logs a
     * cancel, and any other code logs a failure and finishes at once.
     */
    void handleAuthResult(int resultCode, Intent data, AuthError error) {
        Map<String, Object> params = Telemetry.buildParams(null, originData);
        if (AppStorage.shouldUseAppLink(this)) {
            params.put("pl1", "useAppLink");
        }
        if (!TextUtils.isEmpty(flowType)) {
            params.put("p_flow_type", flowType);
        }
        if (!TextUtils.isEmpty(regType)) {
            params.put("regType", regType);
        }

        // Report a completed dynamic link login and clear stored deeplink values
        clearDeeplinkState(resultCode, data);

        if (resultCode == RESULT_OK) {
            // data is dereferenced on RESULT_OK, so success callers must pass a result intent.
            String expn = data.getStringExtra("expn");
            if (!TextUtils.isEmpty(expn)) {
                params.put("expn", expn);
            }
            Telemetry.getInstance().logEvent("phnx_sign_in_success", params);
            // Added after the success event is logged, so only the timing event carries p_dur.
            params.put("p_dur", System.currentTimeMillis() - startTime);
            Telemetry.getInstance().logTimingEvent("phnx_exchange_code_for_token_time", params, 5);
            finishWithResult(resultCode, data);
        } else if (resultCode == 9001) {
            reportLoginFailure(data, params, error);
        } else if (resultCode == RESULT_CANCELED) {
            Telemetry.getInstance().logEvent("phnx_sign_in_user_canceled", params);
            finishWithResult(resultCode, data);
        } else {
            Telemetry.getInstance().logEvent("phnx_sign_in_failure", params);
            finishWithResult(resultCode, data);
        }
    }

}
