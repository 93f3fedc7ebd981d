/*
 * Assembles an account-key notification on NotificationFilter's channel. The text serves as both
 * the collapsed and the expanded content, and a tap launches clickIntent and removes the
 * notification.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

/** Builds an account-key notification: its text, and the tap that opens the intent's screen. */
final class NotificationHelper {
    private NotificationHelper() {}

    static NotificationCompat.Builder buildNotification(Context context, Intent clickIntent, String guid, String text) {
        int id = NotificationFilter.getNotificationId(guid);
        // The guid-derived id doubles as the request code, so each account gets its own
        // PendingIntent and FLAG_UPDATE_CURRENT replaces only that account's extras.
        PendingIntent open = PendingIntent.getActivity(context, id, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // An application that declares no icon (0) gets a system icon instead, since a
        // notification needs a small icon.
        int icon = context.getApplicationInfo().icon;
        return new NotificationCompat.Builder(context, NotificationFilter.CHANNEL_ID)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getString(StringResources.accountKeyTitle))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(open);
    }
}
