/*
 * Keeps the callbacks that each favourites screen registers for its edit page, and builds the
 * intent that opens a favourite stop's route page. registerStopActions stores the callbacks in a
 * weak map keyed by the activity and removes them on ON_DESTROY. As a result,
 * stopActions(activity) returns them only between registration and destruction. EstimationRequest
 * looks the favourite up in the bus database first, and falls back to the copy saved with the
 * favourite.
 */
package navigation

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import actions.ActionListeners
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import database.BusDatabaseHelper
import estimation.Estimation
import model.BusStopInfo
import java.util.WeakHashMap

/** Where the favourites screen and its edit pages lead. */
object Navigator {

    /** What a screen does when its edit page starts, and when a stop on it is picked for removal. */
    class StopActions(
        val onEditStarted: () -> Unit,
        val onEditFinished: (groupId: Int, stop: BusStopInfo?) -> Unit,
        val actionListener: ActionListeners.ActionListener
    )

    /**
     * Weak keys mean an entry never keeps its activity alive, even when ON_DESTROY is never
     * observed.
     */
    private val stopActions = WeakHashMap<Activity, StopActions>()

    fun registerStopActions(
        activity: FragmentActivity,
        onEditStarted: () -> Unit,
        onEditFinished: (Int, BusStopInfo?) -> Unit,
        actionListener: ActionListeners.ActionListener
    ) {
        /**
         * A second registration for the same activity replaces the first entry. Each call adds
         * another observer, and any of them removes the entry on destroy.
         */
        stopActions[activity] = StopActions(onEditStarted, onEditFinished, actionListener)
        /**
         * Only ON_DESTROY matters; the other lifecycle events pass through without effect.
         */
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) stopActions.remove(activity)
        })
    }

    /** The actions [activity] registered; null for a screen without any. */
    fun stopActions(activity: Activity?): StopActions? = stopActions[activity]

    /** Colours the window's navigation bar as the messages shown [insets] pixels above it. */
    fun applyWindowColor(activity: Activity, color: Int, @Suppress("UNUSED_PARAMETER") insets: Int) {
        activity.window.navigationBarColor = color
    }

    /** Opens [intent], the route page of stop [stopId]. */
    fun openStop(@Suppress("UNUSED_PARAMETER") stopId: Int, intent: Intent, activity: Activity) = activity.startActivity(intent)
}

/** The route page that shows a favourite stop, opened from a page of the favourites screen. */
class EstimationRequest(private val activity: Activity, private val detail: Estimation.Detail) {
    /**
     * The intent for the stop on page [pageIndex] (the page is kept by the favourites screen
     * itself); the stop as the bus data has it, else as it was saved.
     */
    fun create(@Suppress("UNUSED_PARAMETER") pageIndex: Int): Intent {
        val favorite = detail.favorite
        // A null from getStopInfo means the stop is not in the bus data. In that case a
        // BusStopInfo is built from the saved favourite, with 0.0 for both coordinates and null in
        // the sixth field. The use block closes the database even when the lookup throws.
        val stop = BusDatabaseHelper.openDatabase(activity).use { BusDatabaseHelper.getStopInfo(it, favorite.routeKey, favorite.stopId) }
            ?: BusStopInfo(favorite.routeKey, favorite.stopId, favorite.stopName, 0.0, 0.0, null, favorite.pathId)
        // Either way the route page gets a BusStopInfo, never null.
        return RouteActivityV2.createIntent(activity, stop)
    }
}
