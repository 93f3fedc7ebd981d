/*
 * Collects tracker, settings and railway string ids under short names. It shares its simple name
 * with res.ResourceStrings, so a file that needs both must import one of them under an alias.
 */
package resources

import com.quatador.mobile.client.android.abu.bus.R

/** String resource ids that the code reads through this name; each points at the app's R. */
object ResourceStrings {
    /**
     * The Kotlin names drop the resource prefixes; for example, actionFailed is
     * tracker_action_failed.
     */
    const val actionFailed = R.string.tracker_action_failed
    const val requestFailed = R.string.tracker_request_failed
    const val routeNotAvailable = R.string.tracker_route_not_available
    const val trackerTitle = R.string.tracker_title
    const val colorsScreenName = R.string.colors_screen_name
    const val favorites_migration_button_iGot = R.string.favorites_migration_button_iGot
    // settings
    const val ringtonePickerTitle = R.string.settings_ringtone_picker_title
    const val creditsTitle = R.string.settings_credits
    const val creditsUrl = R.string.settings_credits_url
    const val readMeUrl = R.string.settings_read_me_url
    const val feedbackMessage = R.string.settings_feedback_message
    const val confirmDoneMessage = R.string.settings_migrate_confirmed
    /**
     * The settings names differ from their resources: confirmDoneMessage is
     * settings_migrate_confirmed and logoutMessage is settings_logout_done.
     */
    const val logoutMessage = R.string.settings_logout_done
    const val pendingSettingsMessage = R.string.settings_pending_message
    // railway
    const val trainScheduleTitle = R.string.train_schedule_title
    const val arrival_time_format = R.string.arrival_time_format
    const val departure_time_format = R.string.departure_time_format
}
