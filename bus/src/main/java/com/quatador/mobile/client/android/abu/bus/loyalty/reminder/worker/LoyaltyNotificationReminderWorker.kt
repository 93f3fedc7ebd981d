/*
 * Shows one loyalty-program notification from a WorkManager job and then hands off to a subclass.
 * doWork checks that reminders are enabled and builds a notification whose title and text come
 * from the subclass's ReminderType. Tapping it opens SplashActivity with the type's URI and the
 * reminder extras. After logging the title, doWork calls sendReminder, where subclasses update
 * counters and reschedule.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.reminder.worker

import android.content.Context
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import notifications.NotificationChannelType
import reminders.ReminderManager
import reminders.ReminderType
import logging.NotificationLogger

abstract class LoyaltyNotificationReminderWorker(
    context: Context,
    parameters: WorkerParameters
) :
    CoroutineWorker(context, parameters) {

    companion object {
        private const val REMINDER_NOTIFICATION_ID = 1000
    }

    abstract val type: ReminderType

    abstract fun sendReminder()

    override suspend fun doWork(): Result {
        return try {
            // When reminders are disabled, nothing is shown and sendReminder is skipped, but the
            // job still reports success.
            if (ReminderManager.instance().isReminderEnabled(applicationContext)) {
                val title = applicationContext.getString(type.titleResId)
                NotificationChannelType.LoyaltyProgramChannel.showNotification(applicationContext, REMINDER_NOTIFICATION_ID) { builder ->
                    val intent =
                        Intent(applicationContext, SplashActivity::class.java).apply {
                            data = this@LoyaltyNotificationReminderWorker.type.toUri(applicationContext)
                            val extras = Bundle()
                            ReminderManager.instance().addReminderExtras(extras, this@LoyaltyNotificationReminderWorker.type, title)
                            putExtras(extras)
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }

                    // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent
                    // (same target and data URI) and replaces its extras.
                    val pendingIntent = PendingIntent.getActivity(
                        applicationContext, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )

                    builder.apply {
                        setContentTitle(title)
                        setContentText(applicationContext.getString(type.textResId))
                        setContentIntent(pendingIntent)
                    }.build()
                }

                NotificationLogger.log(title)

                sendReminder()
            }
            Result.success()
        } catch (e: Exception) {
            Result.failure()
        }
    }
}
