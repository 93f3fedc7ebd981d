/*
 * Handles stored notifications when told that some are pending. It finds the first active account
 * holding a non-empty stored payload. A payload that has expired is cleared; a valid one is sent
 * to a PushNotificationTask of type "push". Nothing happens while the tracked current activity is
 * AccountKeyNotificationActivity, so pending notifications are never nested.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import org.json.JSONException;

/**
 * Handles any pending notifications.
 *
 */

public class PendingNotificationHandler implements NotificationListeners.NotificationListener {
    @Override
    public void onPendingNotification(@NonNull Context context) {
        if (((AccountManager) AccountManager.getInstance(context)).getActivityTracker().getCurrentActivity() instanceof AccountKeyNotificationActivity) {
            // If currently handling pending key notification, no-op, don't allow nested pending notifications.
            return;
        }

        // At most one account is handled per call; with A inactive but pending and B and C both
        // active and pending, only B is handled.
        for (Account account : AccountManager.getInstance(context).getAccounts()) {
            String pendingNotification = ((AccountBase) account).getPendingNotification();

            if (account.isActive() && !TextUtils.isEmpty(pendingNotification)) {
                handlePendingAccount(context, account);
                break;
            }
        }
    }

    PushNotificationTask createPushNotifier(Context context) {
        PushNotificationTask notificationTask = new PushNotificationTask(context);
        // The task is given the type "push" before it is returned.
        notificationTask.setType("push");
        return notificationTask;
    }

    @VisibleForTesting
    void handlePendingAccount(Context context, Account account) {
        AccountBase phoenixAccount = (AccountBase) account;
        final String pendingNotification = phoenixAccount.getPendingNotification();
        // Checked again because this method can also be called directly, not only from the loop.
        if (TextUtils.isEmpty(pendingNotification)) {
            return;
        }

        PushPayload payload;
        try {
            // Malformed JSON returns early and leaves the stored notification in place.
            payload = PushPayload.fromJson(pendingNotification);
        } catch (JSONException exception) {
            // if pendingNotification is invalid
            return;
        }

        // validate and send the pending push notification
        if (NotificationFilter.isExpired(payload.getTime())) {
            // clear the pending notification without showing it
            phoenixAccount.clearPendingNotification();
        } else {
            // A payload that has not expired is sent without being cleared here.
            createPushNotifier(context).execute(payload);
        }
    }
}
