/*
 * Shows a stop's actions in a dialog and starts the one the user picks. Screens register an action
 * listener per activity through init, and it is told the picked action's name after the action has
 * started. The remote connection callbacks and the permission hint are accepted but never used.
 */
package remote

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import busdata.BusStopInfo
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.core.alarm.AlarmService
import dialog.ActionDialog
import java.util.WeakHashMap
import utils.ActivityLauncher

/**
 * A stop opened on a screen: its actions, listed for the user to pick one (an alarm before the bus
 * comes or near the stop, the stop's times, the buses passing it), each started as picked and told
 * to the screen's action listener by name. The remote display a stop could also be sent to is a
 * stand-in: this build has no remote device nor its service, so none ever connects, the
 * disconnect and permission callbacks never come and no hint is shown.
 */
object RemoteController {

    /** An alarm this many minutes before the bus comes. */
    private const val ALARM_MINUTES = 5

    /** An alarm when the device comes this many metres near the stop. */
    private const val ALARM_RADIUS = 500

    /**
     * Weak keys let a finished activity be collected along with its listener.
     */
    private val listeners = WeakHashMap<Activity, ActionDialog.ActionItemListener>()

    /**
     * Only the listener is kept; the disconnect and permission callbacks are dropped.
     */
    fun init(
        activity: Activity,
        onDisconnected: () -> Unit,
        onPermissionRequired: () -> Unit,
        actionItemListener: ActionDialog.ActionItemListener
    ) {
        listeners[activity] = actionItemListener
    }

    /**
     * Does nothing with its arguments.
     */
    fun showPermissionHint(activity: Activity, bottomOffset: Int, anchor: View?) {
    }

    /** Lists the stop's actions; [action] names the stop, its route and path (RemoteStopAction). */
    fun openStop(stop: BusStopInfo, action: Bundle, activity: Activity) {
        // The dialog's item index "which" is an index into this list, so names and labels must
        // stay paired in the same order.
        val actions = listOf(
            "alarm_timer" to R.string.stop_action_alarm_timer,
            "alarm_radius" to R.string.stop_action_alarm_radius,
            "stop_time" to R.string.stop_action_stop_time,
            "passby" to R.string.stop_action_passby
        )
        AlertDialog.Builder(activity)
            .setTitle(stop.stopName)
            .setItems(actions.map { activity.getString(it.second) }.toTypedArray()) { _, which ->
                val name = actions[which].first
                // The action starts before the listener hears of it; a screen with no registered
                // listener still gets the action.
                start(name, stop, activity)
                listeners[activity]?.onActionItem(name)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun start(name: String, stop: BusStopInfo, activity: Activity) {
        // A name not listed here starts nothing.
        when (name) {
            "alarm_timer" -> AlarmService.startTimerAlarm(activity, stop, ALARM_MINUTES)
            "alarm_radius" -> AlarmService.startRadiusAlarm(activity, stop, stop.longitude, stop.latitude, ALARM_RADIUS)
            // The stop's times (stoptime.StopTimeCheckActivity) and the buses passing it
            // (passby.PassbyActivity), opened with their launchers' extras.
            "stop_time" -> ActivityLauncher.start(activity, Intent(Intent.ACTION_MAIN)
                .setClassName(activity, "${activity.packageName}.stoptime.StopTimeCheckActivity")
                .putExtra("stop", stop))
            "passby" -> ActivityLauncher.start(activity, Intent()
                .setClassName(activity, "${activity.packageName}.passby.PassbyActivity")
                .putExtra("name", stop.stopName).putExtra("lon", stop.longitude).putExtra("lat", stop.latitude))
        }
    }
}
