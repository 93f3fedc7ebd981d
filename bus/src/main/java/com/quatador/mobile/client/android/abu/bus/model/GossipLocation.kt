package com.quatador.mobile.client.android.abu.bus.model

import o4.c_2

data class GossipLocation(
    @c_2("k")
    val title: String,
    @c_2("d")
    val data: String
) {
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
