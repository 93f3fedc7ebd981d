/*
 * Holds one Gson-parsed search hit whose data string starts with a type key; Type maps that key to
 * POI or Address.
 */
package com.quatador.mobile.client.android.abu.bus.model

import com.google.gson.annotations.SerializedName

data class GossipLocation(
    @SerializedName("k")
    val title: String,
    @SerializedName("d")
    val data: String
) {
    /**
     * Each key is compared with the text before the first ':' in data.
     */
    enum class Type(val key: String) {
        POI("p"),
        Address("st");

        companion object {
            /**
             * Exact, case-sensitive match; an unknown key gives null.
             */
            fun fromKey(key: String): Type? = values().firstOrNull { it.key == key }
        }
    }
}
