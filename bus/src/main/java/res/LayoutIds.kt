/*
 * Gives layout resource ids the names the code inflates them by. They cover bus tracking, news,
 * browser, tree and loyalty screens, route and stop maps, the on-screen keyboard keys, the place
 * picker, selection rows and tabs, then the favourites, the maps and the metro screen. Most point
 * at the app's own layouts; the last two are platform layouts. Some names are camel case and
 * others snake case, so callers must use each name exactly as written.
 */
package res

import com.quatador.mobile.client.android.abu.bus.R

/** Layout ids that the code reads through this name; each points at the app's R. */
object LayoutIds {
    const val activity_bus_track = R.layout.activity_bus_track
    const val item_bus_track_stop = R.layout.item_bus_track_stop
    const val view_breaking_news = R.layout.view_breaking_news
    const val activity_browser = R.layout.activity_browser
    const val activityPlantIllustratedBook = R.layout.activity_plant_illustrated_book
    const val activity_loyalty_agreement = R.layout.activity_loyalty_agreement
    const val busTreeExperience = R.layout.view_bus_tree_experience
    const val activityRouteMap = R.layout.activity_route_map
    const val busIdItem = R.layout.bus_id_item
    const val keyboardDeleteKey = R.layout.keyboard_delete_key
    const val keyboardKey = R.layout.keyboard_key
    const val item_bus_stop_layout = R.layout.item_bus_stop_layout
    const val item_selection_checkbox = R.layout.item_selection_checkbox
    const val item_selection_radio = R.layout.item_selection_radio
    const val layout_place_picker = R.layout.layout_place_picker
    const val stopSeparator = R.layout.stop_separator
    const val tabContainer = R.layout.tab_container
    const val tabItem = R.layout.tab_item

    // favourite route sort, favourites
    const val activityFavoriteRouteSort = R.layout.activity_favorite_route_sort
    const val activity_favorites = R.layout.activity_favorites
    const val activityStopMap = R.layout.activity_stop_map
    const val stopMapInfoWindow = R.layout.stop_map_info_window
    const val activityPlacePicker = R.layout.activity_place_picker
    const val itemPlace = R.layout.item_place
    const val activityDirectionsMap = R.layout.activity_directions_map
    const val itemMapElement = R.layout.item_map_element
    // metro
    const val activityMetro = R.layout.activity_metro
    const val metroTabItem = R.layout.metro_tab_item
    /**
     * These two point at the platform's stock spinner layouts, android.R, not the app's own.
     */
    const val spinnerItem = android.R.layout.simple_spinner_item
    const val spinnerDropdownItem = android.R.layout.simple_spinner_dropdown_item
}
