package weburl

import com.quatador.mobile.client.android.abu.bus.BaseApplication
import database.BusDatabaseHelper
import web.WebUrls

/** Web pages of a route. */
object RouteUrls {
    /** The route's information page on the bus web site, named by the id the bus data gives the route. */
    fun routeInfoUrl(routeKey: Int): String = WebUrls.routeUrl(
        BusDatabaseHelper.openDatabase(BaseApplication.instance).use { BusDatabaseHelper.getRoute(it, routeKey) }!!.id
    )
}
