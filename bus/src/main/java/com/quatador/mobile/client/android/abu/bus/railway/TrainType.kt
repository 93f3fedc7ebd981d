/*
 * Maps the integer code an intent carries to a railway and gives its booking window; an unknown
 * code falls back to RAILWAY, so code 7 gives RAILWAY with 30 days.
 */
package com.quatador.mobile.client.android.abu.bus.railway

/** The railway a screen shows, by the code its intent carries, and how far ahead it sells tickets. */
enum class TrainType(val code: Int, private val daysAhead: Int) {
    RAILWAY(0, 30),
    HIGHSPEED(1, 28);

    /** Days that can be picked, today included. */
    fun maxDaysAhead(): Int = daysAhead

    companion object {
        fun fromCode(code: Int): TrainType = values().firstOrNull { it.code == code } ?: RAILWAY
    }
}
