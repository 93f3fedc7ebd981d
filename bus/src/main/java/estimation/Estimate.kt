/*
 * Loads bus arrival estimates from the API server and turns its JSON into Estimate objects. Both
 * fetch methods build a URL, fetch the bytes through ServerUrls, turn them into text with
 * String(bytes) and hand that text to parse. They return only after the fetch and the parse have
 * finished.
 */
package estimation

import model.BusStopInfo
import network.ApiUrls
import network.ServerUrls
import org.json.JSONObject

/**
 * When the next bus reaches a stop of a route's path: in [seconds], or, on a route that runs to a
 * timetable only (seconds -1), at [time] ("H:mm"); [buses] are the ids of the buses coming.
 */
class Estimate(
    val routeKey: Int,
    val pathId: Int,
    val stopId: Int,
    val seconds: Int,
    val time: String,
    val buses: List<String>
) {
    companion object {
        /** The estimates of every stop of the route, from the API server. */
        @JvmStatic
        fun fetchRoute(routeKey: Int): List<Estimate> = parse(String(ServerUrls.fetch(ApiUrls.routeEstimatesUrl(routeKey))))

        /** The estimates of these stops (each on the route and path it names), from the API server. */
        @JvmStatic
        fun fetchStops(stops: List<BusStopInfo>): List<Estimate> = parse(String(ServerUrls.fetch(ApiUrls.stopEstimatesUrl(stops))))

        /**
         * {"time", "estimates": [{"routeKey", "pathId", "stopId", "seconds", "time",
         * "buses": [{"id", "lowFloor"}]}]}
         */
        @JvmStatic
        fun parse(json: String): List<Estimate> {
            // The top-level "time" is not read, and a body without an "estimates" array throws
            // JSONException.
            val estimates = JSONObject(json).getJSONArray("estimates")
            return (0 until estimates.length()).map { i ->
                val estimate = estimates.getJSONObject(i)
                // Each bus object must have an "id"; its "lowFloor" is ignored, and only the ids
                // are kept, in the server's order.
                val buses = estimate.getJSONArray("buses")
                // The four integer fields are required and throw when absent, while a missing
                // "time" becomes an empty string through optString.
                Estimate(
                    estimate.getInt("routeKey"), estimate.getInt("pathId"), estimate.getInt("stopId"),
                    estimate.getInt("seconds"), estimate.optString("time"),
                    (0 until buses.length()).map { buses.getJSONObject(it).getString("id") }
                )
            }
        }
    }
}
