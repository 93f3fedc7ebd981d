/*
 * Parses the push data, looks up the account by guid and takes one of three paths. Data that does
 * not parse, or a guid with no account on this device, is dropped without an ack.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes an account-key push for an account of this device: an expired one is only acked as such,
 * one for an account that is not active (signed out, switched off) is kept as its pending
 * notification, any other is shown and acked.
 */
class PushMessageHandler {
    private final Context context;

    PushMessageHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    void handle(JSONObject data) {
        PushPayload payload;
        try {
            payload = PushPayload.fromJson(data.toString());
        } catch (JSONException e) {
            return;
        }
        AccountBase account = (AccountBase) ((AccountManager) AccountManager.getInstance(context)).getAccountByGuid(payload.guid);
        if (account == null) {
            return;
        }
        // Expiry is checked first, so an old request for an inactive account is acked as expired
        // rather than stored.
        if (NotificationFilter.isExpired(payload.time)) {
            PushNotificationTask.ack(context, payload, true);
        } else if (!account.isActive()) {
            // Nothing is acked on this path; the whole push JSON is kept on the account as its
            // pending notification.
            account.setPendingNotification(data.toString());
        } else {
            PushNotificationTask task = new PushNotificationTask(context);
            task.setType("push");
            task.execute(payload);
        }
    }
}
