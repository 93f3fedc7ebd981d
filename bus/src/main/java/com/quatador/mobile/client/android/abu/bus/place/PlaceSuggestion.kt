/*
 * Wraps a POIData in a subtype chosen by its type, so callers can branch on the kind. of maps the
 * POI, stop and address types one-to-one.
 */
package com.quatador.mobile.client.android.abu.bus.place

import com.quatador.mobile.client.android.abu.bus.model.POIData

/** A suggestion of the place search: a place of the suggestion service, a bus stop, or an address. */
sealed class PlaceSuggestion {
    abstract val data: POIData

    /**
     * Returns the same object as data.
     */
    fun payload(): POIData = data

    data class Poi(override val data: POIData) : PlaceSuggestion()
    data class Stop(override val data: POIData) : PlaceSuggestion()
    data class Outcome(override val data: POIData) : PlaceSuggestion()

    companion object {
        /**
         * The when has no else branch, so adding a new POIData.Type stops this from compiling
         * until the type is mapped.
         */
        fun of(data: POIData): PlaceSuggestion = when (data.type) {
            POIData.Type.TYPE_POI -> Poi(data)
            POIData.Type.TYPE_STOP -> Stop(data)
            POIData.Type.TYPE_ADDRESS -> Outcome(data)
        }
    }
}
