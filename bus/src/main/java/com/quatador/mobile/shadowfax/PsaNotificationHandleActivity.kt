/*
 * All the work happens in onCreate, which always ends with finish(), so the activity never stays
 * on screen. Without the message data it does nothing but finish.
 */
package com.quatador.mobile.shadowfax

import android.app.Activity
import android.os.Bundle
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.IntentCompat

/**
 * Runs the action of a tapped PSA notification or of one of its buttons (ShadowfaxUtil.getActionIntent):
 * opens the deep link, web page, store page or notification settings, dismisses the notification
 * and reports the tap; it shows nothing of its own.
 */
class PsaNotificationHandleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent
        val data = IntentCompat.getParcelableExtra(extras, "sfx_PsaRemoteMessagedata", ShadowfaxNotificationMessageData::class.java)
        // A missing cta becomes an empty string; the store action then falls back to this app's
        // own package name.
        val cta = extras.getStringExtra("cta") ?: ""
        if (data != null) {
            // A missing or unknown action gives no target, but the notification is still cancelled
            // and the tap is still logged.
            val target = when (extras.getStringExtra("NOTIFICATION_ACTION")) {
                "NOTIFICATION_ACTION_DEEPLINK" -> ShadowfaxUtil.getDeeplinkIntent(this, cta, data, 0)
                "NOTIFICATION_ACTION_WEB" -> ShadowfaxUtil.getWebLinkIntent(this, cta, 0)
                "NOTIFICATION_ACTION_OPEN_PLAYSTORE" -> ShadowfaxUtil.getPlaystoreIntent(this, cta.ifEmpty { packageName })
                "NOTIFICATION_ACTION_SETTINGS" -> ShadowfaxUtil.getOpenSettingsIntent(this,
                    Settings.ACTION_APP_NOTIFICATION_SETTINGS, ShadowfaxUtil.BuildVersionSDK_INT())
                else -> null
            }
            target?.let { ShadowfaxUtil.safeStartActivity(this, it) }
            // An empty tag becomes null, so the cancel matches a notification that was posted
            // without a tag.
            NotificationManagerCompat.from(this).cancel(data.tag.ifEmpty { null }, data.notificationId)
            val params = ShadowfaxUtil.getShadowfaxNotificationAnalytics(data)
            // A missing button label is logged as an empty msg_action.
            params["msg_action"] = extras.getStringExtra("label") ?: ""
            EventLogger.getInstance().logUserInteractionEvent(EventLogger.NotificationEvents.NOTIFICATION_ENGAGED, params)
            ShadowfaxPSAEventHandler.notify("notification_clicked", data)
        }
        finish()
    }
}
