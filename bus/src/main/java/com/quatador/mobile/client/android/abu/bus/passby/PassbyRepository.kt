/*
 * Loads the stops passing a place from PlaceApi and joins each with its estimate from
 * Estimate.fetchStops, keeping the server's order.
 */
package com.quatador.mobile.client.android.abu.bus.passby

import data.Stop
import estimation.Estimate
import network.PlaceApi

/** The buses passing a place: the place server's stops of that name there, with their estimates. */
class PassbyRepository {
    /** A stop of a route at the place, with its route, path and next bus (null when unknown). */
    data class PassbyStop(val stop: Stop, val routeName: String, val pathName: String, val estimate: Estimate?)

    fun load(lon: Double, lat: Double, name: String): List<PassbyStop> {
        val stops = PlaceApi.passby(name, lat, lon).flatMap { it.stops }
        /**
         * An empty answer returns early and skips the estimate request.
         */
        if (stops.isEmpty()) return emptyList()
        /**
         * found is built one-to-one from stops, so zip below pairs each server entry with its own
         * Stop.
         */
        val found = stops.map { Stop(it.routeKey, it.pathId, it.stopId, it.stopName, it.lat, it.lon) }
        /**
         * Estimates are keyed routeKey:pathId:stopId and looked up by stop.id. A stop whose id
         * matches no key gets a null estimate.
         */
        val estimates = Estimate.fetchStops(found.map { it.toStopInfo() }).associateBy { "${it.routeKey}:${it.pathId}:${it.stopId}" }
        return stops.zip(found) { place, stop -> PassbyStop(stop, place.routeName, place.pathName, estimates[stop.id]) }
    }
}
