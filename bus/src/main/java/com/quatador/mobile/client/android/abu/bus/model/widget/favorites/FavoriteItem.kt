/*
 * Groups a name, group index, favorite count and list of favorite stops into one immutable value.
 */
package com.quatador.mobile.client.android.abu.bus.model.widget.favorites

import favorite.FavoriteStop as Stop

data class FavoriteItem(
        val name: String,
        val groupIndex: Int,
        val favoriteSize: Int,
        val stops: List<Stop>)
