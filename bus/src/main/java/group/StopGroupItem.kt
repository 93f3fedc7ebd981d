/*
 * A favourite-stop group with an id, a name and a mutable favourites list, which is assigned after
 * construction and stays empty until then.
 */
package group

import database.BusDatabaseHelper
import favorite.FavoriteStop

/** A named group of favourite stops. */
class StopGroupItem(val groupId: Int, val groupName: String) {
    var favorites: List<FavoriteStop> = emptyList()

    fun id(): Int = groupId

    fun name(): String = groupName

    /** The group shown while none is stored, which stays as it is. */
    fun isDefault(): Boolean = groupId == BusDatabaseHelper.DEFAULT_STOP_GROUP_ID
}
