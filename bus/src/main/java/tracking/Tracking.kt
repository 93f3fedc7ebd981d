package tracking

/** Extra keys of analytics events. */
object ExtraKey {
    const val TYPE = "type"
    const val KEYWORD = "keyword"
}

/** Screen names of analytics screen views. */
enum class TrackingScreen(val screenName: String) {
    BusRouteSearch("bus_route_search"),
    BusRouteV2("bus_route"),
    Loyalty("loyalty"),
    RouteStopMap("route_stop_map"),
    Tracker("bus_tracker")
}

/** Analytics events that a screen view or action belongs to. */
enum class TrackingEvent(val eventName: String) {
    LoyaltyPromptEstimationExit("loyalty_prompt_estimation_exit"),
    BusRouteV2("bus_route"),
    FavoritesMigration("favorites_migration"),
    RouteStopMap("route_stop_map"),
    Tracker("bus_tracker")
}

/** Keys of analytics event parameters. */
object TrackingKey {
    const val ELM = "elm"
    const val ACTION = "action"
}

/** Keys of analytics event parameters, as the route page names them. */
enum class EventParam(private val key: String) {
    ACTION(TrackingKey.ACTION);

    fun value(): String = key
}

/** Keys of analytics link parameters: SLK, the link or control that was used. */
enum class LinkParam(private val key: String) {
    SLK("slk");

    fun value(): String = key
}

/** Analytics sites (sections of the app). */
enum class YI13nApi(val siteName: String) {
    RouteSearch("route_search")
}
