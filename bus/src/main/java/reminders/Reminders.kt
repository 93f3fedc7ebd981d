/*
 * Defines the two loyalty reminder types and a singleton that schedules them through WorkManager.
 * Each type has its own unique work name, and scheduling it again replaces the queued request, so
 * its delay restarts from the moment of the call. Whether a reminder may be shown depends on both
 * the user's setting and the system's notification permission.
 */
package reminders

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.core.app.NotificationManagerCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.loyalty.reminder.worker.CheckInReminderWorker
import com.quatador.mobile.client.android.abu.bus.loyalty.reminder.worker.JoinReminderWorker
import preferences.ReminderPreferences
import java.util.concurrent.TimeUnit

/**
 * The loyalty reminders. Each opens the loyalty program through its deep link,
 * "<deep_link_scheme>://loyaltyPlant", where the member checks in or joins.
 */
enum class ReminderType(@StringRes val titleResId: Int, @StringRes val textResId: Int) {
    /**
     * Each type pairs its notification title and text string resources.
     */
    CheckIn(R.string.reminder_check_in_title, R.string.reminder_check_in_text),
    Join(R.string.reminder_join_title, R.string.reminder_join_text);

    /**
     * Both types build the same URI; only the titles and texts tell them apart.
     */
    fun toUri(context: Context): Uri = Uri.parse(context.getString(R.string.deep_link_scheme) + "://loyaltyPlant")
}

/** Schedules the loyalty reminders and says whether they may be shown. */
class ReminderManager private constructor() {

    /** Reminders are shown while the user wants them and the app may post notifications. */
    fun isReminderEnabled(context: Context): Boolean =
        ReminderPreferences.enabled && NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** The extras that a reminder's notification hands on to the screen it opens. */
    fun addReminderExtras(extras: Bundle, type: ReminderType, title: String) {
        // The type is stored by its enum name, so ReminderType.valueOf on the receiving side turns
        // it back into the type.
        extras.putString(EXTRA_REMINDER_TYPE, type.name)
        extras.putString(EXTRA_REMINDER_TITLE, title)
    }

    /** The next check-in reminder, a day from now; it replaces one already queued. */
    fun scheduleCheckIn(context: Context) =
        schedule(context, "reminder_check_in", OneTimeWorkRequest.Builder(CheckInReminderWorker::class.java), CHECK_IN_DELAY_DAYS)

    /** The next join reminder, three days from now; it replaces one already queued. */
    fun scheduleJoin(context: Context) =
        schedule(context, "reminder_join", OneTimeWorkRequest.Builder(JoinReminderWorker::class.java), JOIN_DELAY_DAYS)

    /** The programme has no tree to water: the member is reminded to join again. */
    fun show(context: Context) = scheduleJoin(context)

    /** The member watered today: the next check-in reminder comes a day later. */
    fun recordAction(context: Context) = scheduleCheckIn(context)

    /**
     * enqueueUniqueWork with REPLACE cancels any pending work of the same name. For example, check
     * in at 9:00 and again at 15:00, and only one reminder stays queued, due at 15:00 the next
     * day.
     */
    private fun schedule(context: Context, name: String, builder: OneTimeWorkRequest.Builder, days: Long) {
        WorkManager.getInstance(context)
            .enqueueUniqueWork(name, ExistingWorkPolicy.REPLACE, builder.setInitialDelay(days, TimeUnit.DAYS).build())
    }

    companion object {
        const val EXTRA_REMINDER_TYPE = "reminder_type"
        const val EXTRA_REMINDER_TITLE = "reminder_title"
        private const val CHECK_IN_DELAY_DAYS = 1L
        private const val JOIN_DELAY_DAYS = 3L
        /**
         * Created eagerly with the companion; the private constructor makes this the only
         * instance.
         */
        private val instance = ReminderManager()

        fun instance(): ReminderManager = instance
    }
}
