/*
 * Starts the screens reachable from the route search, using a held Activity. Every launch does
 * nothing once release has cleared that Activity, so release stops the launcher from referencing
 * an Activity that has gone away.
 */
package support

import android.app.Activity
import android.content.Intent
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import com.quatador.mobile.client.android.abu.bus.routemap.RouteMapActivity
import com.quatador.mobile.client.android.abu.bus.search.favorite.sort.FavoriteRouteSortActivity
import data.RouteItem
import web.WebUrls

/** Opens the pages the Compose route search leads to; nothing opens once [release]d. */
class PageLauncher(private var activity: Activity?) {

    /** The route with its stops and estimates. */
    fun launchRoutePage(routeItem: RouteItem) {
        activity?.let { RouteActivityV2.start(it, routeItem.routeId, routeItem.routeName) }
    }

    /** The route's map. */
    fun launchRouteDetail(routeItem: RouteItem) {
        activity?.let { RouteMapActivity.launch(it, routeItem.routeId) }
    }

    /** The route's web page with its timetable. */
    fun launchRouteList(routeItem: RouteItem) {
        // The timetable URL is built from RouteItem.id, whereas the route page and map above use
        // routeId.
        activity?.let { BrowserActivity.launchWithOptions(it, url = WebUrls.routeUrl(routeItem.id)) }
    }

    /** The order of the favourite route group [index]. */
    fun launchPage(index: Int) {
        activity?.let {
            // An explicit intent to the sort screen, carrying the arguments that screen builds for
            // the group index.
            it.startActivity(Intent(it, FavoriteRouteSortActivity::class.java).putExtras(FavoriteRouteSortActivity.createArguments(index)))
        }
    }

    fun release() {
        activity = null
    }
}
