/*
 * Mirrors the shape of the app's R with nested id, layout, drawable, string and dimen objects.
 * Code in package resources that writes R.id.toolbar therefore resolves here, not to the app's
 * class. Only the listed entries exist: any other R.x.y in this package fails to compile until it
 * gets an entry here or goes through the AppR alias. The alias itself is needed because this
 * object's name R would otherwise hide the app's R.
 */
package resources

import com.quatador.mobile.client.android.abu.bus.R as AppR

/** Resource ids that the code reads through this name; each points at the app's R. */
object R {
    /**
     * Every name here matches its resource name, so R.id.x and AppR.id.x give the same int.
     */
    object id {
        const val favorite_toggle_keyboard = AppR.id.favorite_toggle_keyboard
        const val fragment_content = AppR.id.fragment_content
        const val keyboard_view = AppR.id.keyboard_view
        const val quick_action_layout = AppR.id.quick_action_layout
        const val route_search_input = AppR.id.route_search_input
        const val select_provider = AppR.id.select_provider
        // podcast screens and search bar
        const val clear = AppR.id.clear
        const val container = AppR.id.container
        const val content_wv = AppR.id.content_wv
        const val search_bar_container = AppR.id.search_bar_container
        const val search_input = AppR.id.search_input
        const val toolbar = AppR.id.toolbar
        const val toolbar_back = AppR.id.toolbar_back
        const val toolbar_title = AppR.id.toolbar_title
    }

    /**
     * activity_browser points at podcast_activity_browser, so the Kotlin and resource names differ
     * here while the others match.
     */
    object layout {
        const val activity_route_search = AppR.layout.activity_route_search
        // podcast screens and search bar
        const val activity_browser = AppR.layout.podcast_activity_browser
        const val activity_pct = AppR.layout.activity_pct
        const val view_search_bar = AppR.layout.view_search_bar
    }

    /**
     * Each drawable name matches its resource name one to one.
     */
    object drawable {
        const val ic_bus_keyboard_24px = AppR.drawable.ic_bus_keyboard_24px
        const val ic_common_list_delete24px = AppR.drawable.ic_common_list_delete24px
        const val ic_gmaps_24px = AppR.drawable.ic_gmaps_24px
        const val ic_keyboard_24px = AppR.drawable.ic_keyboard_24px
        const val ic_notifications_outlined_24px = AppR.drawable.ic_notifications_outlined_24px
        const val ic_info = AppR.drawable.ic_info
    }

    /**
     * Each name matches its resource name, so the XML entry carries the same name as the constant.
     */
    object string {
        const val bus_routeSearch_hint_dismiss_kb = AppR.string.bus_routeSearch_hint_dismiss_kb
        const val city_filter_cancel = AppR.string.city_filter_cancel
        const val city_filter_confirm = AppR.string.city_filter_confirm
        const val city_filter_title = AppR.string.city_filter_title
        const val common_cancel = AppR.string.common_cancel
        const val route_action_delete = AppR.string.route_action_delete
        const val route_action_history = AppR.string.route_action_history
        const val route_action_map = AppR.string.route_action_map
        const val passby_no_stops = AppR.string.passby_no_stops
        const val passby_info = AppR.string.passby_info
        const val passby_stops_added = AppR.string.passby_stops_added
    }

    /**
     * Dimension ids, read with getDimensionPixelSize or a similar Resources call to get pixels.
     */
    object dimen {
        const val message_min_margin = AppR.dimen.message_min_margin
        const val route_search_sheet_min_height = AppR.dimen.route_search_sheet_min_height
    }
}
