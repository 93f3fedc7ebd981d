/*
 * Turns an FCM or ADM message into message data and posts it as a notification. show() goes
 * through its steps in order: the app listener may veto the message, the notification permission
 * is checked, the channel is made sure to exist, the notification and its CTA actions are built,
 * the older active notification is cancelled, and then it posts. A "notification_displayed" event
 * goes to the app only when posting succeeds.
 */
package com.quatador.mobile.shadowfax

import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.json.JSONException

/**
 * Shows public service (PSA) messages, those on the "sfx_gen" path, as notifications on the
 * manager's default channel. The message's "cta" is a JSON array of {label, type, cta}: the first
 * one is the tap's action, each one a button; type is one of ShadowfaxUtil.getActionIntent's.
 * The app's ShadowfaxNotificationListener may keep a notification from showing.
 */
class ShadowfaxPSANotification(private val context: Context, private val manager: ShadowfaxNotificationManager) {

    fun onNotificationReceived(message: RemoteMessage) {
        // When the conversion gives null, the message is dropped without a log or an event.
        ShadowfaxUtil.convertFcmMessageToShadowfaxNotificationMessageData(message)?.let { show(it) }
    }

    fun onNotificationReceived(intent: Intent) {
        ShadowfaxUtil.convertADMMessageToShadowfaxNotificationMessageData(intent)?.let { show(it) }
    }

    /** Returns whether the notification was posted. */
    fun show(data: ShadowfaxNotificationMessageData): Boolean {
        val nm = NotificationManagerCompat.from(context)
        val listener = ShadowfaxEnvironment.getNotificationListener()
        // A listener veto returns before the permission check and logs no discard event.
        if (listener != null && !listener.shouldShadowfaxDisplayNotification(data.tag, data)) {
            return false
        }
        if (!ShadowfaxUtil.hasNotificationPermission(context, nm)) {
            // A missing permission is logged as a discard with the user-disabled error type, and
            // the message is then dropped.
            ShadowfaxAnalytics.logNotificationDiscardedEvent(data, null, EventLogger.ERROR_USR_DISABLED_NOTIFICATION,
                ShadowfaxUtil.getShadowfaxNotificationAnalytics(data))
            return false
        }
        val channel = manager.defaultChannelData
        // The message's own channel id is used first; an empty one falls back to the manager's
        // default channel.
        val channelId = data.channelId.ifEmpty { channel.getId() }
        // Channels exist only from Android O on. A channel is created only when it is missing, so
        // an existing channel keeps its settings, and one created for the message's id takes the
        // default channel's name and importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(channelId) == null) {
            nm.createNotificationChannel(NotificationChannel(channelId, channel.getName(), channel.getImportance()).apply {
                description = channel.getDesc()
            })
        }
        // Falls back to a system icon when the app declares no icon, which shows as 0.
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.stat_notify_chat)
            .setContentTitle(data.title)
            .setContentText(data.body)
            .setAutoCancel(true)
        val ctas = ctas(data)
        // Every CTA becomes a button, and the first one also serves as the action for a tap on the
        // body.
        ctas.forEachIndexed { i, (label, type, cta) ->
            val pending = PendingIntent.getActivity(context, data.notificationId * 8 + i,
                ShadowfaxUtil.getActionIntent(context, label, type, cta, data),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            if (i == 0) builder.setContentIntent(pending)
            builder.addAction(0, label, pending)
        }
        // The older active notification is cancelled before this one posts.
        manager.cancelOldActiveNotification()
        try {
            // An empty tag becomes a null tag. Posting again with the same tag and id replaces the
            // earlier notification.
            nm.notify(data.tag.ifEmpty { null }, data.notificationId, builder.build())
        } catch (e: SecurityException) {
            Log.w(TAG, "notification not posted: $e")
            return false
        }
        ShadowfaxPSAEventHandler.notify("notification_displayed", data)
        return true
    }

    private fun ctas(data: ShadowfaxNotificationMessageData): List<Triple<String, String, String>> {
        // A blank CTA string gives a notification with no buttons and no tap action.
        if (data.ctaData.isBlank()) return emptyList()
        return try {
            val array = JSONArray(data.ctaData)
            (0 until array.length()).map { i ->
                val cta = array.getJSONObject(i)
                // optString returns "" for a missing key, so a CTA with no type still builds;
                // getActionIntent decides what that type does.
                Triple(cta.optString("label"), cta.optString("type"), cta.optString("cta"))
            }
        } catch (e: JSONException) {
            Log.w(TAG, "malformed cta: ${data.ctaData}")
            emptyList()
        }
    }

    companion object {
        private const val TAG = "ShadowfaxPSA"
    }
}

/** Hands the SDK's PSA events to the app's ShadowfaxNotificationListener, if it set one. */
object ShadowfaxPSAEventHandler {
    @JvmStatic
    fun notify(event: String, data: ShadowfaxNotificationMessageData): Boolean {
        // Returns the listener's answer, or false when the app has set no listener.
        return ShadowfaxEnvironment.getNotificationListener()?.onEvent(event, data) ?: false
    }
}

/** The SDK's notification events, through EventLogger. */
object ShadowfaxAnalytics {
    @JvmStatic
    fun logNotificationReceivedEvent(metaData: ShadowfaxMetaData?, displayType: String, params: HashMap<String, String>) {
        // Works on a copy, so the caller's map is left unchanged.
        val eventParams = HashMap(params)
        eventParams["msg_display_type"] = displayType
        // rid and msg_topic are added only when metadata is present.
        metaData?.let { eventParams["rid"] = it.rid; eventParams["msg_topic"] = it.mTopic }
        EventLogger.getInstance().logNonUserInteractionEvent(EventLogger.NotificationEvents.SHFX_NOTIFICATION_RECEIVED, eventParams)
    }

    @JvmStatic
    fun logNotificationDiscardedEvent(data: ShadowfaxNotificationMessageData?, metaData: ShadowfaxMetaData?,
                                      errorType: String, params: HashMap<String, String>) {
        val eventParams = HashMap(params)
        eventParams["error_type"] = errorType
        // msg_id is the notification id as text and is added only when data is given.
        data?.let { eventParams["msg_id"] = it.notificationId.toString() }
        metaData?.let { eventParams["rid"] = it.rid; eventParams["msg_topic"] = it.mTopic }
        EventLogger.getInstance().logNonUserInteractionEvent(EventLogger.NotificationEvents.NOTIFICATION_DISCARDED, eventParams)
    }
}
