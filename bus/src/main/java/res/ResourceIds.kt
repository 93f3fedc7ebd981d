/*
 * Gives view ids the names the code finds views by, grouped loosely by screen: bus tracking and
 * place picker first, then favourites, the tree collection, the loyalty agreement and its menus,
 * the widget, maps, and the metro screen. Several names point at the same resource, so either name
 * reaches the same view. Names mix camel and snake case, so callers must use each name exactly as
 * written.
 */
package res

import com.quatador.mobile.client.android.abu.bus.R

/** View ids that the code reads through this name; each points at the app's R. */
object ResourceIds {
    const val container = R.id.container
    const val experienceFirstText = R.id.experience_first_text
    const val experienceSecondText = R.id.experience_second_text
    const val loader = R.id.loader
    const val map = R.id.map
    const val map_panel = R.id.map_panel
    const val offline_text = R.id.offline_text
    const val recycler_view = R.id.recycler_view
    const val route_text = R.id.route_text
    const val stop_name = R.id.stop_name
    /**
     * This entry points at a dimension resource, R.dimen, not at R.id like the others.
     */
    const val trackerMigration = R.dimen.tracker_migration_toast_margin
    const val view_flipper = R.id.view_flipper
    const val busIdText = R.id.bus_id_text
    const val bus_ids = R.id.bus_ids
    const val bus_stop_name = R.id.bus_stop_name
    const val expandButton = R.id.expand_button
    const val routeButton = R.id.route_button
    const val tag_stop_info = R.id.tag_stop_info
    const val tag_transfer_info = R.id.tag_transfer_info
    const val transfer_info = R.id.transfer_info
    const val bus_stop_name_layout = R.id.bus_stop_name_layout
    const val empty_view_place_picker = R.id.empty_view_place_picker
    const val extraIcon = R.id.extra_icon
    const val fragment_container = R.id.fragment_container
    const val header_layout_place_picker = R.id.header_layout_place_picker
    const val loading_image_view_place_picker = R.id.loading_image_view_place_picker
    const val place_picker_layout = R.id.place_picker_layout
    const val place_title_place_picker = R.id.place_title_place_picker
    const val recycler_view_place_picker = R.id.recycler_view_place_picker
    const val selection_checkbox = R.id.selection_checkbox
    const val selection_radio = R.id.selection_radio
    const val separatorText = R.id.separator_text
    /**
     * The name tabLayout points at the "tabs" view, while tab_layout below points at a different
     * view.
     */
    const val tabLayout = R.id.tabs
    const val mapFragment = R.id.map_fragment
    const val pathText = R.id.path_text

    // favourite route sort, favourites
    const val recyclerView = R.id.recycler_view
    const val toolbar = R.id.toolbar
    // tree collection
    const val collectionRecycler = R.id.collection_recycler
    const val contentRoot = R.id.content_root
    const val collectedCountText = R.id.collected_count_text
    const val earnedCountText = R.id.earned_count_text

    // loyalty agreement
    const val web_view = R.id.web_view
    const val menuSave = R.id.menu_save
    const val content = R.id.content
    const val tab_layout = R.id.tab_layout
    const val viewpager = R.id.viewpager
    const val empty_view = R.id.empty_view
    const val menu_edit = R.id.menu_edit
    const val menu_manage = R.id.menu_manage
    const val menu_rename = R.id.menu_rename
    const val favoritesList = R.id.favorites_list
    /**
     * The widget's empty, configure and refresh views, under names without the widget prefix their
     * ids carry.
     */
    const val emptyView = R.id.widget_empty
    const val configButton = R.id.widget_config
    const val refreshButton = R.id.widget_refresh
    const val infoWindowTitle = R.id.info_window_title
    /**
     * Same id as place_picker_layout above.
     */
    const val placePickerLayout = R.id.place_picker_layout
    const val placeMarker = R.id.place_marker
    const val statusBar = R.id.status_bar
    const val currentLocationButton = R.id.current_location_button
    const val searchNearbyButton = R.id.search_nearby_button
    const val backButton = R.id.back_button
    const val placeName = R.id.place_name
    const val placeAddress = R.id.place_address
    // metro
    const val metroSelectSpinner = R.id.metro_select_spinner
    const val displayTypeTab = R.id.display_type_tab
    const val appBarLayout = R.id.app_bar_layout
    const val tabTitle = R.id.tab_title
}
