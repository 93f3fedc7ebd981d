package tracking

/** Extra keys of analytics events. */
object ExtraKey {
    const val TYPE = "type"
    const val KEYWORD = "keyword"
}

/** Screen names of analytics screen views. */
enum class TrackingScreen(val screenName: String) {
    BusRouteSearch("bus_route_search")
}

/** Analytics sites (sections of the app). */
enum class YI13nApi(val siteName: String) {
    RouteSearch("route_search")
}
