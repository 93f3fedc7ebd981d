/*
 * Holds a query string together with the POIData list found for it.
 */
package com.quatador.mobile.client.android.abu.bus.model

data class POIResult(val query: String,
                     val result: List<POIData>) {}
