/*
 * Builds the four actions for a pass-by stop from state read at build time: whether the route is a
 * favourite, from the database, and the current speech mode, from VolumeController.
 */
package helper

import actions.StopActionEntry
import android.content.Context
import com.quatador.mobile.client.android.abu.bus.R
import data.Stop
import database.BusDatabaseHelper
import settings.VolumeController
import stopaction.ActionItem

/**
 * The actions offered on a pass-by stop: its route, the arrival timer with its speech, its route
 * among the favourites, the get-on alarm.
 */
class StopActionBuilder(private val context: Context, private val stop: Stop) {
    fun build(): List<StopActionEntry> {
        // The favourite flag is read once here, so the toggle shows the state at build time, and a
        // later change needs another build call.
        val favorite = BusDatabaseHelper.openDatabase(context).use { BusDatabaseHelper.isFavoriteRoute(it, stop.routeKey) }
        // The timer's choice lists the speech_modes strings and preselects the entry at
        // VolumeController's current mode index.
        return listOf(
            StopActionEntry(StopActionEntry.Kind.Action(context.getString(R.string.stop_action_route), ActionItem.Route.id), ActionItem.Route),
            StopActionEntry(
                StopActionEntry.Kind.Choice(
                    context.getString(R.string.stop_action_timer),
                    context.resources.getStringArray(R.array.speech_modes).toList(),
                    VolumeController(context).speechMode.index,
                ),
                ActionItem.Timer,
            ),
            StopActionEntry(StopActionEntry.Kind.Toggle(context.getString(R.string.stop_action_favorite), favorite), ActionItem.Favorite),
            StopActionEntry(StopActionEntry.Kind.Action(context.getString(R.string.stop_action_alarm), ActionItem.Alarm.id), ActionItem.Alarm),
        )
    }
}
