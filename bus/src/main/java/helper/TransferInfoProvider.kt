/*
 * Splits a stop's comma-separated transfer info into TransferBus entries, each of which builds its
 * icon URL from a base.
 */
package helper

import android.content.Context

/** A line that a stop connects to, with its icon on the bus data server. */
data class TransferBus(val code: String, private val iconBase: String) {
    /**
     * The URL is the base followed by /transfer/, the code and .png.
     */
    fun iconUrl(): String = "$iconBase/transfer/$code.png"
}

object TransferInfoProvider {
    /**
     * The lines in a stop's transfer info, codes separated by commas (e.g. "MRT-BL,TRA"); null when
     * it names none.
     */
    fun parseTransferBuses(transferInfo: String, context: Context): List<TransferBus>? {
        // The base comes from the bus.data.base system property, with a built-in fallback when
        // that property is not set.
        val base = System.getProperty("bus.data.base") ?: "https://bus.example"
        // Blank entries are dropped, so "A, ,B" gives A and B, and an empty or all-blank string
        // gives null rather than an empty list.
        return transferInfo.split(",").map { it.trim() }.filter { it.isNotEmpty() }.map { TransferBus(it, base) }.ifEmpty { null }
    }
}
