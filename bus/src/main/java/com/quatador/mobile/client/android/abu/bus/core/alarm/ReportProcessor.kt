/*
 * Serves every running alarm from the main-thread handler. Alarms ask it to schedule their next
 * update, which reaches them again as an update intent to AlarmService, and to post their
 * notification by id. It remembers each alarm's last text and arrival state, so a speech toggle
 * can redraw the same notification. On arrival, it posts the ringing notification, triggers the
 * remind callback and may speak. Pending updates and the speech engine are dropped when the given
 * lifecycle is destroyed.
 */
package com.quatador.mobile.client.android.abu.bus.core.alarm

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.core.utils.SettingsHelper
import config.ThemeColors
import notifications.NotificationChannelType

/**
 * The alarms' shared scheduler: it asks [AlarmService] to update an alarm later, posts the
 * alarm's notification, and rings (and speaks, when the alarm's speech is on) when the stop is
 * reached. [onCancel] ends an alarm, [onCancelRemind] rings for the given number of seconds.
 */
class ReportProcessor(
    private val onCancel: (Int) -> Unit,
    private val onCancelRemind: (Int) -> Unit,
    private val context: Context,
    lifeCycle: Lifecycle
) : DefaultLifecycleObserver {
    private val handler = Handler(Looper.getMainLooper())
    private val updates = HashMap<Int, Runnable>()
    /** The last text shown for each alarm, and whether the alarm had arrived. */
    private val shown = HashMap<Int, Pair<String, Boolean>>()
    private var speech: TextToSpeech? = null

    init {
        lifeCycle.addObserver(this)
    }

    /**
     * Keeps at most one pending update per alarm: a new schedule replaces the old one. The
     * runnable removes its own entry before it starts the service.
     */
    fun scheduleUpdate(alarmId: Int, delayMillis: Long) {
        cancelUpdates(alarmId)
        val update = Runnable {
            updates.remove(alarmId)
            context.startService(AlarmService.createUpdateIntent(context, alarmId))
        }
        updates[alarmId] = update
        handler.postDelayed(update, delayMillis)
    }

    fun cancelUpdates(alarmId: Int) {
        updates.remove(alarmId)?.let { handler.removeCallbacks(it) }
    }

    fun notify(alarm: IJetpackPack, text: String, arrived: Boolean = false) {
        val id = alarm.getId()
        shown[id] = text to arrived
        val channel = NotificationChannelType.ForegroundServiceChannel
        channel.createChannel(context)
        // Speech is a per-alarm setting read from ThemeColors on each post, so the action's label
        // follows the current state.
        val speechOn = ThemeColors(context).isSpeechEnabled(id)
        val builder = NotificationCompat.Builder(context, channel.channelId)
            .setSmallIcon(R.drawable.ic_notifications_outlined_24px)
            .setContentTitle(alarm.getTimeTableInfo().stopName)
            .setContentText(text)
            .setOngoing(!arrived)
            .setContentIntent(activityIntent(id, 0, AlarmService.createRouteIntent(context, alarm, arrived)))
            .addAction(
                0,
                context.getString(if (speechOn) R.string.alarm_speech_on else R.string.alarm_speech_off),
                serviceIntent(id, 1, AlarmService.createSpeechIntent(context, id))
            )
        // Only the arrived notification adds sound and vibration, each following the user's
        // switch, plus a stop action. Before arrival the notification is ongoing. The vibration
        // pattern waits 0 ms, vibrates 500 ms, pauses 250 ms and vibrates 500 ms.
        if (arrived) {
            val settings = SettingsHelper(context)
            if (settings.isOn(SettingsHelper.Option.Sound)) builder.setSound(Uri.parse(settings.alarmRingtone))
            if (settings.isOn(SettingsHelper.Option.Vibrate)) builder.setVibrate(longArrayOf(0, 500, 250, 500))
            builder.addAction(0, context.getString(R.string.alarm_action_stop), serviceIntent(id, 2, AlarmService.createCancelRemindIntent(context, id)))
        }
        builder.addAction(0, context.getString(R.string.alarm_action_cancel), serviceIntent(id, 3, AlarmService.createCancelIntent(context, id)))
        val manager = NotificationManagerCompat.from(context)
        // With notifications disabled, nothing is posted, but the text is still remembered for
        // refresh.
        if (manager.areNotificationsEnabled()) {
            @Suppress("MissingPermission")
            manager.notify(id, builder.build())
        }
    }

    /** Shows the alarm's last notification again, for its new speech setting. */
    fun refresh(alarm: IJetpackPack) {
        shown[alarm.getId()]?.let { (text, arrived) -> notify(alarm, text, arrived) }
    }

    /** The stop is reached: the alarm rings, and speaks when its speech is on. */
    fun arrive(alarm: IJetpackPack) {
        // Pending updates are cancelled first, so no later update overwrites the arrived
        // notification.
        cancelUpdates(alarm.getId())
        val text = context.getString(R.string.alarm_arrived, alarm.getTimeTableInfo().stopName)
        notify(alarm, text, arrived = true)
        onCancelRemind(REMIND_SECONDS)
        if (ThemeColors(context).isSpeechEnabled(alarm.getId())) speak(text)
    }

    /** Ends an alarm that can't run, after the call that started it has returned. */
    fun cancel(alarmId: Int) {
        handler.post { onCancel(alarmId) }
    }

    private fun speak(text: String) {
        speech?.shutdown()
        var engine: TextToSpeech? = null
        // engine is declared first so that the init callback can reach the instance being built.
        // The previous engine is shut down above, so only the latest arrival speaks, and only
        // after its engine reports SUCCESS.
        engine = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) engine?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "alarm")
        }
        speech = engine
    }

    // One request code per alarm and slot, so that the alarms' intents don't replace each other.
    private fun serviceIntent(alarmId: Int, slot: Int, intent: Intent): PendingIntent =
        PendingIntent.getService(context, alarmId * 4 + slot, intent, FLAGS)

    /**
     * Shares its numbering with serviceIntent: alarm 7 uses request codes 28 to 31, with slot 0
     * used by this content intent.
     */
    private fun activityIntent(alarmId: Int, slot: Int, intent: Intent): PendingIntent =
        PendingIntent.getActivity(context, alarmId * 4 + slot, intent, FLAGS)

    override fun onDestroy(owner: LifecycleOwner) {
        // Removes every pending update at once, and the map is cleared to match.
        handler.removeCallbacksAndMessages(null)
        updates.clear()
        speech?.shutdown()
        speech = null
    }

    private companion object {
        const val REMIND_SECONDS = 30
        const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    }
}
