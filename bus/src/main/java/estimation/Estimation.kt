package estimation

import favorite.FavoriteStop

/**
 * A favourite stop with the bus coming to it: its [estimate] from the API server, null while none
 * is loaded or when none comes; [color] is the colour its estimate shows in.
 */
class Estimation(private val detail: Detail, val estimate: Estimate?, val color: Int) {

    /** The stop of a route's path that the estimate is for. */
    class Detail(val favorite: FavoriteStop) {
        fun stop(): Int = favorite.stopId
    }

    fun detail(): Detail = detail
}
