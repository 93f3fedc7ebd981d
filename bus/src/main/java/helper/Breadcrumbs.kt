/*
 * Builds the fixed list of four actions for a nearby stop, each pairing a display kind with its
 * ActionItem, in the order Route, Timer, Directions, Alarm.
 */
package helper

import android.content.Context
import com.quatador.mobile.client.android.abu.bus.R
import model.BusStopInfo
import stopaction.ActionItem
import stopaction.StopAction

/** The actions offered on a nearby stop: its route (first, highlighted), the arrival timer, a trip there, the get-on alarm. */
class Breadcrumbs(private val context: Context, private val stop: BusStopInfo) {
    /**
     * The strings are read from the context on every call, so they follow the current locale; only
     * the timer gets a detail line, and that line includes the stop's name.
     */
    fun buildActions(): List<StopAction> = listOf(
        StopAction(StopAction.Kind.Highlighted(context.getString(R.string.stop_action_route), ActionItem.Route.id), ActionItem.Route),
        StopAction(
            StopAction.Kind.Detailed(context.getString(R.string.stop_action_timer), context.getString(R.string.stop_action_timer_detail, stop.stopName),
                ActionItem.Timer.id),
            ActionItem.Timer,
        ),
        StopAction(StopAction.Kind.Plain(context.getString(R.string.stop_action_directions), ActionItem.Directions.id), ActionItem.Directions),
        StopAction(StopAction.Kind.Plain(context.getString(R.string.stop_action_alarm), ActionItem.Alarm.id), ActionItem.Alarm),
    )
}
