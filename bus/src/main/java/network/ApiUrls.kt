/*
 * Builds the URLs of the app's API server from a base that is read again on every access. A
 * changed system property therefore takes effect on the next URL built. stopEstimatesUrl joins the
 * stops as routeKey:stopId pairs, so stops (12, 3) and (40, 7) give stops=12:3,40:7.
 */
package network

import model.BusStopInfo

/**
 * The app's API server: the buses coming to stops, the route reports and the promotions. The base
 * is the setting bus.api.base, else the server itself.
 */
object ApiUrls {
    /**
     * The value is not cached. With the property unset, the built-in server is used.
     */
    val base: String get() = System.getProperty("bus.api.base") ?: "https://api.bus.example"

    /** The estimates of every stop of the route, path by path. */
    @JvmStatic
    fun routeEstimatesUrl(routeKey: Int): String = "$base/estimates?route=$routeKey"

    /** The estimates of these stops, each on its own route. */
    @JvmStatic
    fun stopEstimatesUrl(stops: List<BusStopInfo>): String =
        "$base/estimates?stops=" + stops.joinToString(",") { "${it.routeKey}:${it.stopId}" }

    /** The report questions about the path, with the answers given so far. */
    @JvmStatic
    fun reportUrl(routeKey: Int, pathId: Int): String = "$base/report/$routeKey/$pathId"

    /** Where a rating is posted. */
    @JvmStatic
    fun ratingUrl(): String = "$base/report/rating"

    /** The promotions pending for the app. */
    @JvmStatic
    fun promotionsUrl(): String = "$base/promotions"
}
