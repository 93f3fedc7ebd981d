/*
 * execute looks up the payload's account, clears any pending notification it held and acks the
 * push as delivered. It then builds an intent for AccountKeyNotificationActivity and hands
 * NotificationFilter a notification that opens it. ack queues its work on AccountKeyAuthService
 * and is also used by PushMessageHandler for expired pushes.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;

/**
 * Shows an account-key push as its account's notification (which opens the request's page) and
 * acks it to the sign-in server; the account's pending notification, if it was this one, is done.
 */
class PushNotificationTask {
    private final Context context;
    /** How the request reached the device ("push"): the page's channel. */
    private String type;

    PushNotificationTask(Context context) {
        this.context = context.getApplicationContext();
    }

    void setType(String type) {
        this.type = type;
    }

    void execute(PushPayload payload) {
        AccountBase account = (AccountBase) ((AccountManager) AccountManager.getInstance(context)).getAccountByGuid(payload.guid);
        if (account == null) {
            return;
        }
        // The pending notification is cleared whatever it holds, not only when it matches this
        // payload.
        if (account.getPendingNotification() != null) {
            account.clearPendingNotification();
        }
        // The ack is queued before the notification is shown, so it goes out even if showing fails
        // later on the background thread.
        ack(context, payload, false);
        // NEW_TASK is needed to start an activity from this application context, and CLEAR_TASK
        // makes the tap open the page in a fresh task.
        Intent open = new Intent(context, AccountKeyNotificationActivity.class)
                .putExtra("userName", account.getUserName())
                .putExtra("channel", type)
                .putExtra("path", payload.path)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        NotificationFilter.showNotification(context, NotificationFilter.getNotificationId(payload.guid), account.getImageUrl(),
                NotificationHelper.buildNotification(context, open, payload.guid, payload.message));
    }

    /** Has the service tell the server that the request reached the device (or came too late). */
    static void ack(Context context, PushPayload payload, boolean isExpired) {
        AccountKeyAuthService.enqueueWork(context, new Intent("com.yahoo.android.account.auth.ack")
                .putExtra("guid", payload.guid)
                .putExtra("ackPath", payload.ackPath)
                .putExtra("isExpired", isExpired));
    }
}
