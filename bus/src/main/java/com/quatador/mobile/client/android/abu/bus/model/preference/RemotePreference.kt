/*
 * Builds a RemotePreference from locally stored stop groups, route groups and tracked buses by
 * mapping each into its remote group type. Breadcrumbs and BusTrackerSource are each read once,
 * then stops, routes and buses are converted in turn, sharing only the default group name.
 * Fallbacks guarantee at least one group of each kind in the result.
 */
package com.quatador.mobile.client.android.abu.bus.model.preference

import android.content.Context

import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteRouteGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteStopGroup

import tracker.BusTrackerSource

import storage.Breadcrumbs

import group.BikeViewModel
import group.StopGroupItem

import res.ResourceStrings

data class RemotePreference(
    val stop: RemoteStopGroup,
    val route: RemoteRouteGroup,
    val bus: RemoteBusGroup,
)

fun Context.readFromLocal(): RemotePreference {
    /**
     * Reused as the name of every fallback group and of the single bus group.
     */
    val defaultGroupName = getString(ResourceStrings.default_group_name)

    val breadcrumbs = Breadcrumbs.get(this)
    val busTrackerSource = BusTrackerSource(this)

    /**
     * An empty list becomes one group with id 0 and the default name, so zero saved groups still
     * yield one remote stop group.
     */
    val stopGroup = breadcrumbs.stopGroups
        .ifEmpty { listOf(StopGroupItem(0, defaultGroupName)) }
        .map { stopGroup ->
            RemoteStopGroup.StopGroups(
                stops = stopGroup.stops.map {
                    // Only stop id, sequence and coordinates are copied, and the fifth positional
                    // field is null.
                    RemoteStopGroup.StopGroups.Stop(
                        stopId = it.stop.stopId,
                        seq = it.stop.seq,
                        latitude = it.stop.latitude,
                        longitude = it.stop.longitude,
                        null
                    )
                },
                name = stopGroup.name
            )
        }.run { RemoteStopGroup(stopGroup = this) }

    // Falls back to a single default group when no route groups are stored
    val routeGroup = (breadcrumbs.routeGroups
        .takeUnless { it.isNullOrEmpty() }
        ?: listOf(BikeViewModel(id = -1, name = defaultGroupName)))
        .map {
                // Route id and open time are copied, and both middle positional fields are null.
                // Unlike stops, a null list also triggers the fallback, whose group id is -1.
                RemoteRouteGroup.RouteGroups(
                    name = it.name,
                    route = it.routes.map { route ->
                        RemoteRouteGroup.RouteGroups.Route(
                            routeId = route.routeId,
                            null,
                            null,
                            openTime = route.openTime
                        )
                    }
                )
            }.run { RemoteRouteGroup(routeGroup = this) }

    /**
     * Every tracked bus goes into one default-named group, so three tracked buses give one group
     * of three, and none gives one empty group.
     */
    val busGroup = busTrackerSource.trackedBuses
        .map { RemoteBusGroup.BusGroup.Bus(busId = it.busId, busNo = it.busNo) }
        .run {
            listOf(
                RemoteBusGroup.BusGroup(
                    name = defaultGroupName,
                    buses = this
                )
            )
        }
        .run { RemoteBusGroup(busGroup = this) }

    return RemotePreference(
        stop = stopGroup,
        route = routeGroup,
        bus = busGroup
    )
}
