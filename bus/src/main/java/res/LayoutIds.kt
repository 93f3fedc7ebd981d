package res

import com.quatador.mobile.client.android.abu.bus.R

/** Layout ids that the code reads through this name; each points at the app's R. */
object LayoutIds {
    const val activity_bus_track = R.layout.activity_bus_track
    const val item_bus_track_stop = R.layout.item_bus_track_stop
    const val view_breaking_news = R.layout.view_breaking_news
    const val activity_browser = R.layout.activity_browser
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
}
