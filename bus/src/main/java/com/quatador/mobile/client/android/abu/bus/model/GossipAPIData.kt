/*
 * Holds a Gson-deserialized search response, with the query word under "q" and the results under
 * "r", and converts it to a POIResult. Each result's data string is parsed in two parts. The text
 * before the first colon selects a GossipLocation.Type, and the text after it is split into
 * key=value pairs, where "ll" supplies coordinates and "addr" an address. Results whose type or
 * coordinates cannot be parsed are dropped rather than failing the conversion.
 */
package com.quatador.mobile.client.android.abu.bus.model

import com.google.gson.annotations.SerializedName

data class GossipAPIData(
    @SerializedName("q")
    val queryword: String,
    @SerializedName("r")
    val result: List<GossipLocation>
) {

    /**
    Input: "xxx:p=1&ll=25.12345,121.12345&addr=xxxyyy"
    Output: {p:1, ll:"25.12345,121.12345", addr="xxxyyy"}
     */
    private fun getQueryMap(data: String): Map<String, String> {
        val mainSplit = data.split(":")
        val queries = mutableMapOf<String, String>()
        // More than one colon gives more than two parts, so "x:a=1:b" returns an empty map; a pair
        // without exactly one "=" is skipped, and with a repeated key the later value wins.
        if (mainSplit.size == 2) {
            val subQueries = mainSplit[1].split("&")
            subQueries.forEach {
                val query = it.split("=")
                if (query.size == 2) {
                    queries[query[0]] = query[1]
                }
            }
        }
        return queries
    }

    fun toPOIResult(): POIResult = POIResult(
        query = queryword,
        result = result.map {
            // Each step uses ?.let, so a null type from fromKey, a missing "ll" or a bad
            // coordinate makes the whole item null.
            val data = it.data.split(":")
                .firstOrNull()
                ?.let { GossipLocation.Type.fromKey(it) }
                ?.let { type ->
                    getQueryMap(it.data)["ll"]
                        ?.let { ll ->
                            val latLng = ll.split(",")
                            // Requires exactly two comma-separated numbers, first latitude then
                            // longitude: "25.1,121.5" becomes (25.1, 121.5), while "25.1" or "a,b"
                            // drops the item.
                            if (latLng.size == 2 && latLng.mapNotNull { it.toDoubleOrNull() }.size == 2) {
                                latLng[0].toDouble() to latLng[1].toDouble()
                            } else null
                        }
                        ?.let { latLng ->
                            when (type) {
                                // Only POI results carry an address, read from "addr" and empty
                                // when absent.
                                GossipLocation.Type.POI -> POIData(
                                    name = it.title,
                                    latitude = latLng.first,
                                    longitude = latLng.second,
                                    _address = getQueryMap(it.data)["addr"].orEmpty(),
                                    type = POIData.Type.TYPE_POI
                                )
                                GossipLocation.Type.Address -> POIData(
                                    name = it.title,
                                    latitude = latLng.first,
                                    longitude = latLng.second,
                                    type = POIData.Type.TYPE_ADDRESS
                                )
                            }
                        }
                }
            // Null items are removed by filterNotNull below, so the POIResult can hold fewer
            // entries than result.
            data
        }.filterNotNull()
    )
}
