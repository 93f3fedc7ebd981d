/*
 * Holds stop groups received remotely and turns them into local group items whose favorite stops
 * are filled in from the bus database. toGroupList opens one database and one route cache,
 * converts each group that has an id, and passes both to toFavorites for that group's stops.
 */
package com.quatador.mobile.client.android.abu.bus.model.preference.remote

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.collection.SparseArrayCompat
import database.BusDatabaseHelper
import favorite.FavoriteStop
import group.StopGroupItem
import model.BusRoute
import model.BusStopInfo

data class RemoteStopGroup(
        val stopGroups: List<StopGroups> = emptyList(),
        val resultsTotal: Int = stopGroups.size
) {

    data class StopGroups(
            val id: Int? = 0,
            val name: String = "",
            val stops: List<Stop>? = null,
            val numOfStops: Int? = stops?.size,
            val resultsTotal: Int? = numOfStops) {

        data class Stop(
                val alias: String = "",
                val routeKey: Int = 0,
                val stopId: Int = 0,
                val pathId: Int = 0,
                val id: Int? = null
        )
    }
}

fun List<RemoteStopGroup.StopGroups.Stop>?.toFavorites(db: SQLiteDatabase, cachedRoutes: SparseArrayCompat<BusRoute>): List<FavoriteStop> {
    val busDatabaseHelper = BusDatabaseHelper
    // A null stop list yields an empty list, and stops with a null id are skipped below.
    if (this == null) return listOf()
    val favoriteStopList: MutableList<FavoriteStop> = ArrayList()
    for ((alias, routeKey, stopId, pathId, id) in this) {
        if (id == null) {
            continue
        }
        // Looks in the shared cache first, then the database, and finally builds a route from the
        // key alone, so busRoute is never null afterwards.
        var busRoute = cachedRoutes[routeKey]
        if (busRoute == null) {
            busRoute = busDatabaseHelper.getRoute(db, routeKey)
        }
        if (busRoute == null) {
            busRoute = BusRoute.fromRouteKey(routeKey)
        }
        val stopInfo: BusStopInfo? = busDatabaseHelper.getStopInfo(db, routeKey, stopId)
        // Caching the route lets later stops and groups with the same route key skip the database.
        cachedRoutes.put(routeKey, busRoute)
        // The stop name comes from the database when found, otherwise from the alias.
        favoriteStopList.add(FavoriteStop.build(
                busRoute.routeName,
                routeKey,
                busRoute.description,
                pathId,
                busRoute.getPathName(pathId, ""),
                stopId,
                stopInfo?.stopName ?: alias,
                true,
                id))
    }

    return favoriteStopList
}

fun RemoteStopGroup.toGroupList(context: Context): List<StopGroupItem> {
    val routes = SparseArrayCompat<BusRoute>()
    val db = BusDatabaseHelper.openDatabase(context)
    return stopGroups.filter { it.id != null }.map {
        StopGroupItem(
                groupId = it.id!!,
                groupName = it.name
        ).also { stopGroupItem ->
            stopGroupItem.favorites = it.stops.toFavorites(db, routes)
        }
    }.also {
        // Runs only after map has finished, since every toFavorites call reads through this
        // connection.
        db.close()
    }
}
