/*
 * Describes a directions reply as nested data classes that Gson fills from JSON, by field name or
 * by the SerializedName keys. A response holds routes, each route holds legs, each leg holds
 * steps, and a step may carry transit details with its stops, line and vehicle. Each constructor
 * parameter has a default, so Kotlin also emits a no-argument constructor and keys missing from
 * the JSON keep those defaults. Times, durations, coordinates and polylines use Joda-Time and Maps
 * client types, so parsing them depends on how the Gson instance reads those types.
 */
package com.quatador.mobile.client.android.abu.bus.model

import com.google.maps.model.Duration
import com.google.maps.model.EncodedPolyline
import com.google.maps.model.LatLng
import com.google.maps.model.TravelMode
import com.google.maps.model.VehicleType

import org.joda.time.DateTime

/**
 * The top level pairs a status string with an optional error message, and routes stays null when
 * the reply has no routes key.
 */
data class DirectionResponse(
        @com.google.gson.annotations.SerializedName("error_message")
        val errorMessage: String? = null,
        val status: String? = null,
        val routes: List<Routes>? = null
) {

    data class Routes(
            val copyrights: String = "",
            val fare: Fare? = null,
            val legs: List<Leg>? = null) {

        /**
         * The fare value is kept as a String, so any arithmetic on it needs parsing first.
         */
        data class Fare(val currency: String? = null,
                        val text: String? = null,
                        val value: String? = null)


        /**
         * Arrival and departure times stay null unless the JSON has them, while both addresses
         * fall back to empty strings.
         */
        data class Leg(val duration: Duration? = null,
                       @com.google.gson.annotations.SerializedName("arrival_time")
                       val arrivalTime: DateTime? = null,
                       @com.google.gson.annotations.SerializedName("departure_time")
                       val departureTime: DateTime? = null,
                       @com.google.gson.annotations.SerializedName("start_address")
                       val startAddress: String = "",
                       @com.google.gson.annotations.SerializedName("end_address")
                       val endAddress: String = "",
                       val steps: List<Step>? = null
        ) {

            /**
             * A Step can nest further Steps in steps, so visiting every step means recursing;
             * travelMode falls back to UNKNOWN and transitDetails to null when those keys are
             * absent.
             */
            data class Step(@com.google.gson.annotations.SerializedName("html_instructions")
                            val htmlInstructions: String = "",
                            val duration: Duration? = null,
                            @com.google.gson.annotations.SerializedName("start_location")
                            val startLocation: LatLng? = null,
                            @com.google.gson.annotations.SerializedName("end_location")
                            val endLocation: LatLng? = null,
                            val steps: List<Step>? = null,
                            val polyline: EncodedPolyline? = null,
                            @com.google.gson.annotations.SerializedName("travel_mode")
                            val travelMode: TravelMode = TravelMode.UNKNOWN,
                            @com.google.gson.annotations.SerializedName("transit_details")
                            val transitDetails: TransitDetails? = null) {

                /**
                 * A missing num_stops reads as 0, the same as a step with no stops.
                 */
                data class TransitDetails(
                        @com.google.gson.annotations.SerializedName("arrival_stop")
                        val arrivalStop: StopDetails? = null,
                        @com.google.gson.annotations.SerializedName("departure_stop")
                        val departureStop: StopDetails? = null,
                        @com.google.gson.annotations.SerializedName("num_stops")
                        val numStops: Int = 0,
                        val line: TransitLine? = null) {

                    /**
                     * Only the stop name is kept, and any other stop keys are not mapped.
                     */
                    data class StopDetails(val name: String = "")

                    data class TransitLine(
                            @com.google.gson.annotations.SerializedName("name")
                            val name: String = "",
                            @com.google.gson.annotations.SerializedName("short_name")
                            val shortName: String = "",
                            val vehicle: Vehicle? = null) {

                        // Prefers the short name, falling back to the full name when it is empty.
                        val lineName: String
                            get() = if (shortName.isEmpty()) {
                                // For example, shortName "12" and name "Main Line" give "12",
                                // while an empty shortName gives "Main Line".
                                name
                            } else shortName

                        /**
                         * The vehicle type falls back to OTHER when the JSON has no type key.
                         */
                        data class Vehicle(
                                val type: VehicleType = VehicleType.OTHER

                        )
                    }

                }
            }
        }
    }
}
