/*
 * Models a place read from JSON through Gson or built from a bus stop by create(), and derives an
 * id from its coordinates whose prefix the companion check recognizes.
 */
package com.quatador.mobile.client.android.abu.bus.model

import model.BusStopInfo
import com.google.gson.annotations.SerializedName

data class POIData(val name:String = "",
    val longitude:Double = 0.0,
    val latitude:Double = 0.0,
    @SerializedName("address")
    private val _address:String? = "",
    val type:POIData.Type = Type.TYPE_POI) {

    /**
     * A null serialized address reads as an empty string.
     */
    val address: String
        get() { return _address ?: "" }

    enum class Type {
        /**
         * Gson maps the JSON strings POI, STOP and ADDRESS onto these constants.
         */
        @SerializedName("POI") TYPE_POI,
        @SerializedName("STOP") TYPE_STOP,
        @SerializedName("ADDRESS") TYPE_ADDRESS
    }

    companion object {
        /**
         * Shared by id() and the prefix check, so both change together.
         */
        const val PREFIX = "prefix_poi_data"

        @JvmStatic
        fun create(stop: BusStopInfo): POIData {
            // A stop gets an empty address and TYPE_STOP, keeping the argument order name,
            // longitude, latitude.
            return POIData(stop.stopName(),
                           stop.longitude(),
                           stop.latitude(),
                           "",
                           Type.TYPE_STOP)
        }

        @JvmStatic
        fun isYahooPOI(id: String): Boolean  {
            // Matches ids built by id().
            return id.startsWith(PREFIX)
        }
    }

    fun id(): String {
        // POIs at the same coordinates share an id, e.g. prefix_poi_data_25.0_121.5.
        return  "${PREFIX}_${latitude}_${longitude}"
    }
}
