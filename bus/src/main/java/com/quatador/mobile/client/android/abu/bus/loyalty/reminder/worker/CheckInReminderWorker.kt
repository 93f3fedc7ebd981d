/*
 * Check-in variant of the loyalty reminder worker, whose notification text and link come from
 * ReminderType.CheckIn.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.reminder.worker

import android.content.Context
import androidx.work.WorkerParameters
import preferences.ReminderPreferences
import reminders.ReminderManager
import reminders.ReminderType

class CheckInReminderWorker(context: Context, parameters: WorkerParameters) : LoyaltyNotificationReminderWorker(context, parameters) {
    override val type = ReminderType.CheckIn

    override fun sendReminder() {
        // Runs only after the base class has shown the notification, so each shown reminder adds
        // one and reschedules.
        ReminderPreferences.checkInCount++
        ReminderManager.instance().scheduleCheckIn(applicationContext)
    }
}
