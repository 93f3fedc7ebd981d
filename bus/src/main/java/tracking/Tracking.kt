package tracking

/** Extra keys of analytics events. */
object ExtraKey {
    const val TYPE = "type"
    const val KEYWORD = "keyword"
}

/** Screen names of analytics screen views. */
enum class TrackingScreen(val screenName: String) {
    BusRouteSearch("bus_route_search"),
    Loyalty("loyalty")
}

/** Analytics events that a screen view or action belongs to. */
enum class TrackingEvent(val eventName: String) {
    LoyaltyPromptEstimationExit("loyalty_prompt_estimation_exit")
}

/** Keys of analytics event parameters. */
object TrackingKey {
    const val ELM = "elm"
}

/** Analytics sites (sections of the app). */
enum class YI13nApi(val siteName: String) {
    RouteSearch("route_search")
}
