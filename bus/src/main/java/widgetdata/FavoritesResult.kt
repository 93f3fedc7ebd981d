/*
 * Sealed, so a when over it must cover every state. Only Result and Error carry data; the other
 * states are singletons compared by identity.
 */
package widgetdata

import com.quatador.mobile.client.android.abu.bus.model.widget.favorites.FavoriteItem
import estimation.Estimate

/** What the favourites widget shows. */
sealed class FavoritesResult {
    /** Nothing loaded yet. */
    object Initial : FavoritesResult()

    /** Loading, after a first load or a refresh. */
    object InitResult : FavoritesResult()

    /** The stop groups, each stop's estimate by route key, path id and stop id (none when none came). */
    class Result(val items: List<FavoriteItem>, val estimates: Map<Triple<Int, Int, Int>, Estimate>) : FavoritesResult()

    /**
     * Carries the failure that ended the load.
     */
    class Error(val throwable: Throwable) : FavoritesResult()

    /** The favourites need a signed-in account. */
    object NotLogin : FavoritesResult()

    /** The app's region has no estimates. */
    object RegionNotSupport : FavoritesResult()
}
