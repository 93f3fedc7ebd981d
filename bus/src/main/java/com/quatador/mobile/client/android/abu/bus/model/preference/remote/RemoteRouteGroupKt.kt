/*
 * Turns remote route groups into RouteGroup values. Each route is resolved against a database that
 * is opened for the call and closed by use once every group is mapped.
 */
@file:JvmName("RemoteRouteGroupKt")

package com.quatador.mobile.client.android.abu.bus.model.preference.remote

import database.BusDatabaseHelper
import model.BusRoute
import android.content.Context
import com.quatador.mobile.client.android.abu.bus.model.RouteGroup

fun RemoteRouteGroup.toRouteGroups(context: Context): List<RouteGroup> {
    return BusDatabaseHelper.openDatabase(context).use { db ->
        routeGroups.map { routeGroup ->
            val id = routeGroup.id
            val name = routeGroup.name
            // A route missing routeKey or id yields null and is dropped. Each other route takes
            // the cached route, else the stored one, else one built from the key, with its id set
            // to the remote id.
            val routes = routeGroup.routes?.mapNotNull { routeDto ->
                val busRoute: BusRoute? = routeDto.routeKey?.let { key ->
                    routeDto.id?.let { routeId ->
                        // Look the route up locally, falling back to one built from its key
                        (BusDatabaseHelper.findCachedRoute(db, key)
                            ?: BusDatabaseHelper.getRoute(db, key)
                            ?: BusRoute.fromRouteKey(key)).copy(id = routeId)
                    }
                }
                busRoute
            } ?: emptyList()

            // A group whose routes is null gets an empty list.
            RouteGroup(routes, id, name)
        }
    }
}
