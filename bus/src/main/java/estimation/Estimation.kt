/*
 * Turns an estimate into list text, and wraps a favourite stop together with its estimate and
 * display colour.
 */
package estimation

import android.content.Context
import com.quatador.mobile.client.android.abu.bus.R
import favorite.FavoriteStop

/** How [estimate] reads on a list: the minutes left, "Arriving", the timetable's time, or "No bus". */
fun estimateText(context: Context, estimate: Estimate?): String = when {
    // The checks run in order: null first, then a negative seconds value for timetable-only
    // routes, then under a minute.
    estimate == null -> context.getString(R.string.favorites_no_bus)
    estimate.seconds < 0 -> estimate.time
    // For example, 59 seconds reads as Arriving, while 150 seconds reads as 2 minutes because the
    // integer division truncates.
    estimate.seconds < 60 -> context.getString(R.string.favorites_arriving)
    else -> context.getString(R.string.favorites_minutes, estimate.seconds / 60)
}

/**
 * A favourite stop with the bus coming to it: its [estimate] from the API server, null while none
 * is loaded or when none comes; [color] is the colour its estimate shows in.
 */
class Estimation(private val detail: Detail, val estimate: Estimate?, val color: Int) {

    /** The stop of a route's path that the estimate is for. */
    class Detail(val favorite: FavoriteStop) {
        /**
         * The stop id comes from the favourite; its route and path stay on favorite.
         */
        fun stop(): Int = favorite.stopId
    }

    fun detail(): Detail = detail
}
