/*
 * Groups BusRoute items under an optional id and name; Immutable tells Compose that instances are
 * stable.
 */
package com.quatador.mobile.client.android.abu.bus.model

import model.BusRoute
import androidx.compose.runtime.Immutable

@Immutable
data class RouteGroup(
        val routes: List<BusRoute>,
        val id: Int?,
        val name: String?
) {

}
