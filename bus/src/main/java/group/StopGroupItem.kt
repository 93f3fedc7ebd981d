package group

import favorite.FavoriteStop

/** A named group of favourite stops. */
class StopGroupItem(val groupId: Int, val groupName: String) {
    var favorites: List<FavoriteStop> = emptyList()
}
