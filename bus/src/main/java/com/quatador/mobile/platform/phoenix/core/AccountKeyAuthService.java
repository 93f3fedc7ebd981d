/*
 * Runs account-key authentication work in the background for acknowledgement, yes and no intents.
 * onHandleWork stores the intent's guid in a field that every helper uses to find the account, so
 * it must be set before any of them runs. Acknowledgements send an AuthRequest with device details
 * to the ack path, rebuilt on the configured host. Yes or no sends an empty JSON body to the
 * action path with the device id; a 401 or 403 triggers one token refresh and a resend with retry
 * turned off, and other failures, or a result with a redirect path, show a notification that opens
 * AccountKeyNotificationActivity with the stored path.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

import util.ObjectUtils;

public class AccountKeyAuthService extends JobIntentService {
    @VisibleForTesting
    String guid;
    /**
     * Set only for yes or no actions, and carried into the notification's click intent.
     */
    private String path;

    // Rebuilds the URL on the configured host, keeping only the path and query of the given one.
    private String buildAuthUrl(String encodedUri) {
        Uri originalUri = Uri.parse(encodedUri);
        Uri.Builder allowedUriBuilder = new Uri.Builder();

        AppConfig appConfig = new AppConfig(getApplicationContext());
        allowedUriBuilder.scheme("https").authority(appConfig.getHost()).appendEncodedPath(Uri.parse(encodedUri).getEncodedPath()).encodedQuery(originalUri.getEncodedQuery());
        Uri.Builder allowedUri = new BaseUri(allowedUriBuilder).build(getApplicationContext());
        return allowedUri.build().toString();
    }

    @RequiresApi(26)
    public static void enqueueWork(Context context, Intent work) {
        // Every piece of work is enqueued under the fixed job id 1000 for this service.
        JobIntentService.enqueueWork(context, AccountKeyAuthService.class, 1000, work);
    }

    private AccountBase getAccount() {
        AccountManager accountManager = (AccountManager) AccountManager.getInstance(this);
        return (AccountBase) accountManager.getAccountByGuid(guid);
    }

    private void handleAckPath(String ackPath, boolean isExpired) {

        // A null or empty ack path skips the acknowledgement entirely.
        if (TextUtils.isEmpty(ackPath)) {
            return;
        }

        AccountBase account = getAccount();
        if (account == null) {
            return;
        }

        // Build the acknowledgement and send it.
        AuthRequest ack = new AuthRequest(getApplicationContext(), guid,
                createRequestBuilder(isExpired, getApplicationContext()));

        String ackUrl = buildAuthUrl(ackPath);
        // The result of the single attempt goes to the AuthRequest's onSuccess or onError;
        // acknowledgements are never retried.
        try {
            AccountNetworkApi.getInstance(getApplicationContext()).request(getApplicationContext(), ackUrl,
                                                                 account.getAuthHeader(getApplicationContext()), ack.toJson());
            ack.onSuccess();
        } catch (ApiException e) {
            ack.onError(e);
        }

    }

    AuthRequest.Builder createRequestBuilder(boolean isExpired, Context context) {

        AuthRequest.Builder builder = new AuthRequest.Builder()
                .setExpired(isExpired)
                .setDeviceInfo(AppUtils.deviceInfo.getDeviceName(context))
                .setDeviceId(AppUtils.deviceInfo.getDeviceId(context))
                .setTimestamp(System.currentTimeMillis());

        // The notification filter is attached only on Android O and later, and only when it is
        // enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                NotificationFilter.isEnabled(context)) {
            builder.setFilter(NotificationFilter.getFilter(context));
        }

        return builder;
    }

    void refreshAndRetry(final String responsePath) {
        // On refresh failure a generic-error notification is shown; on success the response is
        // resent with allowRetry false, so a second 401 or 403 ends in a notification instead of
        // another refresh.
        AccountBase account = getAccount();
        if (account == null) {
            return;
        }

        account.refreshToken(getApplicationContext(), new RefreshCallback() {
            @Override
            public void onError(int e) {
                showAuthNotification(getResources().getString(StringResources.genericError));
            }

            @Override
            public void onSuccess() {
                sendAuthResponse(responsePath, false);
            }
        });
    }

    @VisibleForTesting
    void processAck(String ackPath, boolean isExpired) {
        handleAckPath(ackPath, isExpired);
    }

    @VisibleForTesting
    void handleYesNo(String yesNoPath) {
        if (!ObjectUtils.isEmpty(yesNoPath)) {
            sendAuthResponse(yesNoPath, true);
        } else {
            AppUtils.logger.error("AccountKeyAuthService", "Missing yesNoPath" );
        }
    }

    // allowRetry is false when the response is resent after the access token was refreshed
    @VisibleForTesting
    void sendAuthResponse(String responsePath, boolean allowRetry) {
        final AccountBase account = getAccount();
        if (account == null) {
            return;
        }

        // Clear the last auth time.
        account.setAuthTime(getApplicationContext(), 0L);

        Uri.Builder allowedUriBuilder = new Uri.Builder();

        final AppConfig appConfig = new AppConfig(getApplicationContext());
        // Any query on responsePath is dropped; device_id is the only query parameter added here.
        allowedUriBuilder.scheme("https").authority(appConfig.getHost()).appendEncodedPath(Uri.parse(responsePath).getEncodedPath())
                .appendQueryParameter("device_id", AppUtils.deviceInfo.getDeviceId(getApplicationContext()));
        Uri.Builder allowedUri = new BaseUri(allowedUriBuilder).build(getApplicationContext());

        String responseUrl = allowedUri.build().toString();
        AuthResult authResult;

        try {
            JSONObject json = new JSONObject();
            // The request body is an empty JSON object, "{}".
            String response = AccountNetworkApi.getInstance(getApplicationContext()).request(getApplicationContext(), responseUrl,
                            account.getAuthHeader(getApplicationContext()), json.toString());
            authResult = AuthResult.parse(response);
        } catch (ApiException e) {
            if (allowRetry && (e.statusCode == 403 || e.statusCode == 401)) {
                refreshAndRetry(responsePath);
            } else {
                showAuthNotification(getResources().getString(StringResources.genericError));
            }
            return;
        }

        // Only a result carrying a redirect path leads to a notification; a null result or one
        // with no redirect ends quietly.
        if (authResult != null && !TextUtils.isEmpty(authResult.getRedirectPath())) {
            showAuthNotification(getResources().getString(StringResources.genericError));
        }
    }

    void showAuthNotification(String error) {
        Intent notificationClickedIntent = new Intent(this, AccountKeyNotificationActivity.class);
        AccountBase account = getAccount();
        if (account == null) {
            return;
        }

        notificationClickedIntent.putExtra("userName", account.getUserName());
        notificationClickedIntent.putExtra("channel", "push");
        notificationClickedIntent.putExtra("path", path);
        // The new-task flag is needed to start an activity from a service context, and clearing
        // the task removes any existing activities in it.
        notificationClickedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        NotificationCompat.Builder builder = NotificationHelper.buildNotification(this, notificationClickedIntent, guid, error);
        int id = NotificationFilter.getNotificationId(guid);
        String imageurl = account.getImageUrl();
        NotificationFilter.showNotification(getApplicationContext(), id, imageurl, builder);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String action = intent.getAction();
        // Checked before the switch, because switching on a null string throws a
        // NullPointerException.
        if (intent.getAction() == null) {
            AppUtils.logger.error("AccountKeyAuthService", "Missing action in intent" );
            return;
        }

        guid = intent.getStringExtra("guid");

        if (ObjectUtils.isEmpty(guid)) {
            AppUtils.logger.error("AccountKeyAuthService", "Missing guid" );
            return;
        }

        switch (action) {
            // Any action other than these three does nothing.
            case "com.yahoo.android.account.auth.ack":
                String ackPath = intent.getStringExtra("ackPath");
                boolean isExpired = intent.getBooleanExtra("isExpired", false);
                processAck(ackPath, isExpired);
                break;
            case "com.yahoo.android.account.auth.yes":
            case "com.yahoo.android.account.auth.no":
                path = intent.getStringExtra("path");
                AccountBase account = getAccount();
                if (account == null) {
                    return;
                }
                // Earlier notifications for this account's user id are cleared before the response
                // is sent.
                NotificationFilter.clearNotifications(getApplicationContext(), account.getUserId());
                handleYesNo(intent.getStringExtra("actionPath"));
                break;
        }
    }
}
