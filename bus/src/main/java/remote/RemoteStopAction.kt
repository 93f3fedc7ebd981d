/*
 * Packs a stop into a Bundle under the keys below: the app's package name, the route key, the path
 * id and the stop itself as a Parcelable, so a receiver can read the ids without unparcelling the
 * stop.
 */
package remote

import android.content.Context
import android.os.Bundle
import busdata.BusStopInfo

/** What a remote display is sent to open a stop: the stop, its route and its direction. */
class RemoteStopAction(private val context: Context, private val stop: BusStopInfo) {

    fun create(): Bundle = Bundle().apply {
        putString(KEY_PACKAGE, context.packageName)
        putInt(KEY_ROUTE_KEY, stop.getRouteKey())
        putInt(KEY_PATH_ID, stop.getPathId())
        putParcelable(KEY_STOP, stop)
    }

    companion object {
        const val KEY_PACKAGE = "package"
        const val KEY_ROUTE_KEY = "routeKey"
        const val KEY_PATH_ID = "pathId"
        const val KEY_STOP = "stop"
    }
}
