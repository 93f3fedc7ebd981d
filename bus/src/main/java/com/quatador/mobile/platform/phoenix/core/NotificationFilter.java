/*
 * Holds the helpers every account-key push passes through. initialize creates the high-importance
 * channel, isExpired compares the push's send time with the device clock, getFilter reports the
 * channel's importance for the ack, and showNotification posts a notification built by
 * NotificationHelper. Showing, clearing and the tap's pending-intent request code all use the id
 * from getNotificationId, so each guid owns one notification slot. showNotification runs on
 * BackgroundExecutor because it may first fetch the account picture over the network.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import executor.BackgroundExecutor;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account-key notifications: one per account (its id from the guid) on the library's channel.
 * A request that the server sent more than EXPIRY_SECONDS ago is expired; the channel's state is
 * sent with each ack so that the server knows whether the user sees its notifications.
 */
public final class NotificationFilter {
    static final String CHANNEL_ID = "phoenix_account_key";
    /** How long the sign-in server waits for an answer to an account-key request. */
    static final long EXPIRY_SECONDS = 300;

    private NotificationFilter() {}

    /** Makes the account-key channel (O and later). */
    static void initialize(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists keeps the importance the user chose, so
            // calling this again does not undo a block.
            context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(StringResources.accountKeyChannel), NotificationManager.IMPORTANCE_HIGH));
        }
    }

    /** Logs the event with the push's meta data as its parameters. */
    static void track(Context context, String event, JSONObject meta) {
        Map<String, Object> params = new HashMap<>();
        // Copies every top-level key of meta, with nested objects going in as JSONObject values;
        // an empty meta logs the event with no parameters.
        for (Iterator<String> keys = meta.keys(); keys.hasNext(); ) {
            String key = keys.next();
            params.put(key, meta.opt(key));
        }
        Telemetry.getInstance().logEvent(event, params);
    }

    /** Whether a request sent at that time (seconds) is past its answer time. */
    static boolean isExpired(long time) {
        // Integer division drops the milliseconds. With now at 1000 seconds, a time of 699 gives
        // 301 > 300 and is expired, while 700 gives exactly 300 and is not.
        return System.currentTimeMillis() / 1000 - time > EXPIRY_SECONDS;
    }

    /** Whether the app may show notifications at all. */
    static boolean isEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** The account-key channel as the user has set it: its importance (0: blocked). */
    @RequiresApi(26)
    static JSONObject getFilter(Context context) {
        // A channel that was never created or was deleted is reported as IMPORTANCE_NONE, the same
        // as a blocked one.
        NotificationChannel channel = context.getSystemService(NotificationManager.class).getNotificationChannel(CHANNEL_ID);
        try {
            return new JSONObject().put("channel", CHANNEL_ID)
                    .put("importance", channel == null ? NotificationManager.IMPORTANCE_NONE : channel.getImportance());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static int getNotificationId(String guid) {
        // The guid's String hash. Two guids with equal hashes would share one slot, so the later
        // notification would replace the earlier.
        return guid.hashCode();
    }

    /** Shows the notification, with the account's picture when the server has one (fetched off the main thread). */
    static void showNotification(Context context, int id, String imageUrl, NotificationCompat.Builder builder) {
        BackgroundExecutor.get().execute(() -> {
            // Without an image URL the fetch is skipped and the notification is posted with its
            // default icon.
            if (!TextUtils.isEmpty(imageUrl)) {
                // The blocking execute is allowed here because this lambda runs on the background
                // executor; try-with-resources closes the response.
                try (Response response = AccountNetworkApi.getInstance(context).getHttpClient()
                        .newCall(new Request.Builder().url(AppConfig.toServer(imageUrl)).build()).execute()) {
                    Bitmap picture = response.isSuccessful() ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
                    if (picture != null) {
                        builder.setLargeIcon(picture);
                    }
                } catch (Exception e) {
                    // Any failure, such as a bad URL or an undecodable body, only drops the
                    // picture; the notification is still posted below.
                    AppUtils.logger.debug("NotificationFilter", "no account picture: " + e);
                }
            }
            NotificationManagerCompat.from(context).notify(id, builder.build());
        });
    }

    /** Takes away the account's account-key notification (its id from the guid). */
    static void clearNotifications(Context context, String guid) {
        NotificationManagerCompat.from(context).cancel(getNotificationId(guid));
    }

    /** The account's request is on screen: its notification goes. */
    static void update(Context context, String guid) {
        clearNotifications(context, guid);
    }
}
