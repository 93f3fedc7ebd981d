/*
 * Nests a region block check inside Data inside Region, with every level and field nullable, so
 * absent parts simply parse as null.
 */
package com.quatador.mobile.client.android.abu.bus.model

data class Region(val data: Data?) {
    data class Data(val regionBlockCheck: RegionBlockCheck?) {
        data class RegionBlockCheck(
                val agent: String?,
                val compliance: String?,
                val country: String?,
                val block: Boolean?,
                val blockUrl: String?
        )
    }

}
