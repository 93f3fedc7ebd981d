/*
 * Gives the favourites screen's two menus, normal and locked, their own names.
 */
package res

import com.quatador.mobile.client.android.abu.bus.R

/** Menu ids of the favourites screen; each points at the app's R. */
object MenuIds {
    const val menu_favorites = R.menu.menu_favorites
    const val menu_favorites_locked = R.menu.menu_favorites_locked
}
