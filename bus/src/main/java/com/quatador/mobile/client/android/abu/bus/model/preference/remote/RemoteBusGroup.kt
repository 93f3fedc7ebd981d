/*
 * Holds bus groups and their buses. Each count field defaults to the size of the list beside it
 * unless a value is passed in.
 */
package com.quatador.mobile.client.android.abu.bus.model.preference.remote

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
data class RemoteBusGroup(
    val busGroups: List<BusGroup> = emptyList(),
    val resultsTotal: Int = busGroups.size,
) {

    /**
     * With three buses and no counts given, numOfBuses and resultsTotal both become 3. With buses
     * null, both are null.
     */
    @StabilityInferred(parameters = 0)
    data class BusGroup(
        val id: Int? = 0,
        val name: String = "",
        val buses: List<Bus>? = emptyList(),
        val numOfBuses: Int? = buses?.size,
        val resultsTotal: Int? = numOfBuses,
    ) {
        @StabilityInferred(parameters = 1)
        data class Bus(
            val alias: String = "",
            val licensePlate: String = "",
            val id: Int? = null
        )
    }
}
