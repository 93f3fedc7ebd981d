/*
 * Names used by analytics: keys of extras and parameters, and enums whose strings are what gets
 * reported. Only those strings leave the app, so a constant can be renamed freely, but changing
 * its string changes the reported name.
 */
package tracking

/** Extra keys of analytics events. */
object ExtraKey {
    /**
     * Breadcrumbs sends KEYWORD with the search text, and TYPE with picker and history types.
     */
    const val TYPE = "type"
    const val KEYWORD = "keyword"
    const val REGION = "region"
    const val OPTIONS = "options"
}

/** Screen names of analytics screen views. */
enum class TrackingScreen(val screenName: String) {
    BusRouteSearch("bus_route_search"),
    BusRouteV2("bus_route"),
    Loyalty("loyalty"),
    RouteStopMap("route_stop_map"),
    AirportbusRoute("airportbus_route"),
    ArrivalTimer("arrival_timer"),
    Autocomplete("autocomplete"),
    BikeSharing("bike_sharing"),
    DailyCheckin("daily_checkin"),
    HSRSchedule("hsr_schedule"),
    LoyaltyIntro("loyalty_intro"),
    MRTRoute("mrt_route"),
    MyStops("my_stops"),
    NearbyStops("nearby_stops"),
    NearbyStopsMap("nearby_stops_map"),
    PassbyBuses("passby_buses"),
    PlacePicker("place_picker"),
    RoutePlanning("route_planning"),
    Settings("settings"),
    TaiwanTravel("taiwan_travel"),
    TopNews("top_news"),
    /**
     * The same string as TrackingEvent.Tracker; NavGraph defaults to both.
     */
    Tracker("bus_tracker"),
    TrainScheduleV2("train_schedule_v2"),
    TreeCollection("tree_collection"),
    Updates("updates")
}

/** Analytics events that a screen view or action belongs to. */
enum class TrackingEvent(val eventName: String) {
    LoyaltyPromptEstimationExit("loyalty_prompt_estimation_exit"),
    BusRouteV2("bus_route"),
    FavoritesMigration("favorites_migration"),
    RouteStopMap("route_stop_map"),
    /**
     * Some events report other strings than the screen with the matching name, such as
     * airportbus_view here against the screen's airportbus_route.
     */
    AirportbusView("airportbus_view"),
    ArrivalTimer("arrival_timer"),
    BikeSharing("bike_sharing"),
    DailyCheckin("daily_checkin"),
    HighSpeedRailSchedule("high_speed_rail_schedule"),
    LoyaltyIntro("loyalty_intro"),
    MRTRoute("mrt_route"),
    MyStops("my_stops"),
    NearbyStops("nearby_stops"),
    NearbyStopsMap("nearby_stops_map"),
    PassBy("passby_buses"),
    RoutePlanning("route_planning"),
    RouteSearch("route_search"),
    Settings("settings"),
    SpacePicker("space_picker"),
    TaiwanTravel("taiwan_travel"),
    TopNews("top_news"),
    Tracker("bus_tracker"),
    TrainScheduleV2("train_schedule_v2"),
    TreeCollection("tree_collection"),
    Updates("updates"),
    Widget("widget")
}

/** Keys of analytics event parameters. */
object TrackingKey {
    const val ELM = "elm"
    const val ACTION = "action"
    /**
     * The same string as LinkParam.SLK and the slk key that ClickInfo writes.
     */
    const val SLK = "slk"
}

/** Keys of analytics event parameters, as the route page names them. */
enum class EventParam(private val key: String) {
    /**
     * Built from TrackingKey.ACTION, so the two always hold the same string.
     */
    ACTION(TrackingKey.ACTION),
    VER("ver");

    /**
     * value and getKey return the same key.
     */
    fun value(): String = key

    fun getKey(): String = key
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

/** Sections of a screen that an event's extras name. */
enum class TrackingSection(private val key: String) {
    OPTIONS("options");

    fun key(): String = key
}

/** Actions that an event's extras name. */
enum class TrackingAction(private val label: String) {
    ADD_ALL("add_all"),
    SELECT_DATE("select_date"),
    SELECT_STATION("select_station");

    fun label(): String = label
}
