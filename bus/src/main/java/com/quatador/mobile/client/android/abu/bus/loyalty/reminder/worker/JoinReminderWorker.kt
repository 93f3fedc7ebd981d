/*
 * Join variant of the loyalty reminder worker, whose notification text and link come from
 * ReminderType.Join.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.reminder.worker

import android.content.Context
import androidx.work.WorkerParameters
import preferences.ReminderPreferences
import reminders.ReminderManager
import reminders.ReminderType

class JoinReminderWorker(context: Context, parameters: WorkerParameters) : LoyaltyNotificationReminderWorker(context, parameters) {
    override val type = ReminderType.Join

    override fun sendReminder() {
        // Runs only after the base class has shown the notification, so each shown reminder adds
        // one and reschedules.
        ReminderPreferences.joinCount++
        ReminderManager.instance().scheduleJoin(applicationContext)
    }
}
