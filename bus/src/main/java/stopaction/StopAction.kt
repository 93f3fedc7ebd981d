/*
 * Each ActionItem carries an analytics id, StopAction pairs an item with how its row looks, and
 * run turns the item into a screen launch or a favourite toggle. The listener receives the id
 * string, not the enum, so these ids are what callers compare against. Only the get-on alarm asks
 * for precise location.
 */
package stopaction

import android.app.Activity
import com.quatador.mobile.client.android.abu.bus.directions.DirectionsActivity
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import com.quatador.mobile.client.android.abu.bus.stoptime.StopTimeCheckActivity
import database.BusDatabaseHelper
import model.BusStopInfo

/** What can be done with a stop from a list of stops; [id] names it to analytics. */
enum class ActionItem(val id: String) {
    /**
     * These id strings go to analytics and to the listener, so changing one changes what is
     * reported.
     */
    Route("route"),
    Timer("arrival_timer"),
    Directions("directions"),
    Alarm("get_on_alarm"),
    Favorite("favorite"),
}

/** An action on a stop, shown as [kind]: plain, highlighted, or with a line of detail. */
class StopAction(val kind: Kind, val item: ActionItem) {
    /**
     * Every kind has a title and a value, so a row can show those without matching on the kind.
     */
    sealed class Kind {
        abstract val title: String
        abstract val value: String

        data class Plain(override val title: String, override val value: String) : Kind()
        data class Highlighted(override val title: String, override val value: String) : Kind()
        data class Detailed(override val title: String, val detail: String, override val value: String) : Kind()
    }
}

object StopActionList {
    /** Hears the action picked, by its analytics id. */
    interface Listener {
        fun onActionSelected(actionItem: String)
    }
}

/** Whether the action needs the precise location (the get-on alarm rings by distance). */
val ActionItem.needsPreciseLocation: Boolean get() = this == ActionItem.Alarm

/**
 * Runs the action on [stop]: the route screen at the stop (where its get-on alarm is set), its
 * arrival timer, a trip to it, or its route in or out of the favourites.
 */
fun ActionItem.run(activity: Activity, stop: BusStopInfo) {
    when (this) {
        ActionItem.Route, ActionItem.Alarm -> RouteActivityV2.start(activity, stop)
        ActionItem.Timer -> activity.startActivity(StopTimeCheckActivity(activity, stop))
        ActionItem.Directions -> DirectionsActivity.start(activity, stop)
        // Reads whether the route is a favourite and writes the opposite on the same database
        // handle, which use closes afterwards, even if an error is thrown.
        ActionItem.Favorite -> BusDatabaseHelper.openDatabase(activity).use {
            BusDatabaseHelper.setFavoriteRoute(it, stop.routeKey, !BusDatabaseHelper.isFavoriteRoute(it, stop.routeKey))
        }
    }
}
