/*
 * Holds route groups and their routes. Each count defaults to the size of the list it follows, so
 * a group with null routes gets null counts.
 */
package com.quatador.mobile.client.android.abu.bus.model.preference.remote

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
data class RemoteRouteGroup(
    val routeGroups: List<RouteGroups> = emptyList(),
    val resultsTotal: Int = routeGroups.size,
) {

    @StabilityInferred(parameters = 0)
    data class RouteGroups(
        val id: Int? = null,
        val name: String = "",
        val routes: List<Route>? = null,
        val numOfRoutes: Int? = routes?.size,
        val resultsTotal: Int? = numOfRoutes,
    ) {

        /**
         * alias and routeKey have no defaults, so both must be passed, though either may be null.
         */
        @StabilityInferred(parameters = 1)
        data class Route(
            val alias: String?,
            val groupId: Int? = null,
            val id: Int? = null,
            val routeKey: Int?
        )
    }
}
