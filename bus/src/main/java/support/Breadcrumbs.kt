/*
 * Sends the route search's analytics events. Each public method names one event and passes it to
 * send, which tags it with the screen given at construction and copies in the extras.
 */
package support

import tracking.ExtraKey
import tracking.TrackingEvent
import util.yi13nSend

/** The Compose route search's analytics events, each sent with the search's [screen]. */
class Breadcrumbs(private val screen: TrackingEvent) {

    /**
     * Extras default to an empty map, so events without extras carry only the screen.
     */
    private fun send(name: String, extras: Map<String, String> = emptyMap()) = yi13nSend(name) {
        setScreen(screen)
        extras { putAll(extras) }
    }

    fun trackSearch(keyword: String) = send("bus_route_search_search", mapOf(ExtraKey.KEYWORD to keyword))

    fun trackRoutePickerOpened(type: String) = send("route_select_city", mapOf(ExtraKey.TYPE to type))

    fun trackKeyboardSwitched() = send("bus_route_switch_keyboard")

    fun trackFavoriteUpdated() = send("bus_route_search_bookmark")

    fun trackItemSelected() = send("bus_route_search_select_suggestion")

    fun trackItemToggled() = send("bus_route_search_unbookmark")

    /**
     * These three share one event name and differ only in the TYPE extra: route, time or map.
     */
    fun trackRoutePageOpened() = send("bus_route_search_select_history", mapOf(ExtraKey.TYPE to "route"))

    fun trackRouteListOpened() = send("bus_route_search_select_history", mapOf(ExtraKey.TYPE to "time"))

    fun trackRouteDetailOpened() = send("bus_route_search_select_history", mapOf(ExtraKey.TYPE to "map"))

    fun trackSearchResultOpened() = send("bus_route_search_select_suggestion")

    fun trackPageOpened() = send("bus_route_search_select_bookmark")

    fun trackRoutesRefreshed() = send("bus_route_search_delete")
}
