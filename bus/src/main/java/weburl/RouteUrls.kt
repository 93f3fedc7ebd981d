package weburl

import web.WebUrls

/** Web pages of a route. */
object RouteUrls {
    /** The route's information page on the bus web site. */
    fun routeInfoUrl(routeKey: Int): String = WebUrls.routeUrl(routeKey)
}
