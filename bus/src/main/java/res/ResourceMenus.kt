/*
 * Gives Kotlin code one constant name for the favourite-route sort menu resource id.
 */
package res

import com.quatador.mobile.client.android.abu.bus.R

/** Menu ids that the code reads through this name; each points at the app's R. */
object ResourceMenus {
    const val favoriteRouteSort = R.menu.favorite_route_sort
}
