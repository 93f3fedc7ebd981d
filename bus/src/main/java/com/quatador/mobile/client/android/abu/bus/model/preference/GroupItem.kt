/*
 * Pairs an optional name with an optional integer id.
 */
package com.quatador.mobile.client.android.abu.bus.model.preference

data class GroupItem(
    val name: String?,
    val id: Int?,
)
