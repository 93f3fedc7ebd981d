/*
 * Names one stop of one route path with its place, and turns it into the BusStopInfo that the
 * database code uses.
 */
package data

import model.BusStopInfo

/** A stop of a route's path at a place; [id] is "routeKey:pathId:stopId". */
data class Stop(
    val routeKey: Int,
    val pathId: Int,
    val stopId: Int,
    val name: String,
    val latitude: Double,
    val longitude: Double,
) {
    /**
     * Built on each read: routeKey 12, path 1 and stop 345 give "12:1:345", and routeKeyOf turns
     * that back into 12.
     */
    val id: String get() = "$routeKey:$pathId:$stopId"

    /**
     * The transfer field is passed as null.
     */
    fun toStopInfo(): BusStopInfo = BusStopInfo(routeKey, stopId, name, latitude, longitude, null, pathId)

    /**
     * A string with no number before its first colon makes toInt throw NumberFormatException.
     */
    companion object {
        /** The route key of a stop's [id]. */
        fun routeKeyOf(id: String): Int = id.substringBefore(':').toInt()
    }
}
