/*
 * Re-exports resource ids under names the app reads as AppResources.Group.name. Each nested class
 * holds public static final int fields and nothing else, and the outer class has no instances and
 * no state. The grouping is hand-made: drawable ids are split between DrawableRes and Drawables,
 * and view and menu item ids share Ids. Several holders have names of their own, such as Menu2,
 * IntResources and StyleResources. New resources appear here only when a line is added by hand.
 */
package com.weltevio.bustracker;

/**
 * Holds the app's resource ids, grouped by resource type. Each constant is the generated R id
 * of the same name.
 */
public final class AppResources {

    /**
     * Private and empty, so the class serves only as a namespace for its nested holders.
     */
    private AppResources() {
    }

    /** Animations. */
    public static final class Anims {
        public static final int bounce = R.anim.bounce;
        public static final int hold = R.anim.hold;
        public static final int slide_bottom_in = R.anim.slide_bottom_in;
    }

    /** Colours. */
    public static final class ColorRes {
        /**
         * Colour resource ids, not ARGB values. Passing one where a colour int is expected, such
         * as setTextColor, compiles and draws whatever colour the id's bits happen to form.
         * Resolve them first with ContextCompat.getColor or Resources.getColor, which also applies
         * the current configuration's qualifiers, such as night mode.
         */
        public static final int app_color_accent = R.color.app_color_accent;
        public static final int app_color_primary = R.color.app_color_primary;
        public static final int app_color_primary_dark = R.color.app_color_primary_dark;
        public static final int black = R.color.black;
        public static final int brown = R.color.brown;
        public static final int dark_blue_grey = R.color.dark_blue_grey;
        public static final int dark_gray = R.color.dark_gray;
        public static final int green = R.color.green;
        public static final int light_blue = R.color.light_blue;
        public static final int light_gray = R.color.light_gray;
        public static final int purple = R.color.purple;
        public static final int text_default = R.color.text_default;
        public static final int text_file = R.color.text_file;
        public static final int white = R.color.white;
    }

    /** Drawables. */
    public static final class DrawableRes {
        /**
         * Drawable ids, resolved through ContextCompat.getDrawable, setImageResource or
         * setBackgroundResource. Each resolution returns its own Drawable sharing constant state
         * with the others, so mutate() is needed before changing one without affecting every other
         * drawable from the same id.
         */
        public static final int listitem_buffer = R.drawable.listitem_buffer;
        public static final int listitem_default = R.drawable.listitem_default;
        public static final int listitem_selected = R.drawable.listitem_selected;
        public static final int text_bus_double = R.drawable.text_bus_double;
        public static final int text_bus_fukang = R.drawable.text_bus_fukang;
        public static final int text_bus_lowfloor = R.drawable.text_bus_lowfloor;
        public static final int text_bus_normal = R.drawable.text_bus_normal;
        public static final int text_bus_note = R.drawable.text_bus_note;
        public static final int text_estimate_arrived = R.drawable.text_estimate_arrived;
        public static final int text_estimate_arriving = R.drawable.text_estimate_arriving;
        public static final int text_estimate_default = R.drawable.text_estimate_default;
        public static final int text_estimate_loading = R.drawable.text_estimate_loading;
        public static final int text_estimate_ontheway = R.drawable.text_estimate_ontheway;
        public static final int text_estimate_timeout = R.drawable.text_estimate_timeout;
        public static final int text_estimate_unknown = R.drawable.text_estimate_unknown;
        public static final int text_train_default = R.drawable.text_train_default;
        public static final int text_train_delay = R.drawable.text_train_delay;
        public static final int tracker_offline = R.drawable.tracker_offline;
        public static final int tracker_online = R.drawable.tracker_online;
    }

    /** Notification and action icons. */
    public static final class Drawables {
        /**
         * This holder and DrawableRes both hold drawable resource ids, so which holder an id sits
         * in changes nothing about how it is resolved.
         */
        public static final int ic_directions_bus_white_24dp = R.drawable.ic_directions_bus_white_24dp;
        public static final int ic_remove_circle_outline_white_24dp = R.drawable.ic_remove_circle_outline_white_24dp;
    }

    /** View and menu item ids. */
    public static final class Ids {
        /**
         * View ids and menu item ids are both id resources, so they sit together here. An id may
         * be declared in several layouts; findViewById returns the first matching view it meets
         * under the searched root, and null when no inflated layout holds it. Lookups on a root
         * holding several inflated layouts therefore need the narrowest parent.
         */
        public static final int button_clear = R.id.button_clear;
        /**
         * Resource id numbers are assigned per build. They must not be written to preferences or
         * files and compared after an update; store a resource name or a value of your own
         * instead.
         */
        public static final int button_close = R.id.button_close;
        public static final int button_color_back_dark = R.id.button_color_back_dark;
        public static final int button_color_back_light = R.id.button_color_back_light;
        public static final int button_color_dark = R.id.button_color_dark;
        public static final int button_color_light = R.id.button_color_light;
        public static final int button_color_text = R.id.button_color_text;
        public static final int button_date = R.id.button_date;
        public static final int button_go = R.id.button_go;
        public static final int button_map = R.id.button_map;
        public static final int button_options = R.id.button_options;
        public static final int button_restore = R.id.button_restore;
        public static final int button_share = R.id.button_share;
        public static final int button_time = R.id.button_time;
        public static final int checkbox_bus = R.id.checkbox_bus;
        public static final int checkbox_metro = R.id.checkbox_metro;
        public static final int checkbox_train = R.id.checkbox_train;
        public static final int counter_view = R.id.counter_view;
        public static final int drawable_badge = R.id.drawable_badge;
        public static final int edit_alias = R.id.edit_alias;
        public static final int edit_busid = R.id.edit_busid;
        public static final int edit_place = R.id.edit_place;
        public static final int empty_view = R.id.empty_view;
        public static final int fragment_dst = R.id.fragment_dst;
        public static final int fragment_map = R.id.fragment_map;
        public static final int fragment_src = R.id.fragment_src;
        public static final int id_bottom = R.id.id_bottom;
        public static final int id_middle = R.id.id_middle;
        public static final int id_top = R.id.id_top;
        public static final int image_button = R.id.image_button;
        public static final int image_copy = R.id.image_copy;
        public static final int image_header = R.id.image_header;
        public static final int image_info = R.id.image_info;
        public static final int image_submit = R.id.image_submit;
        public static final int image_switch = R.id.image_switch;
        public static final int image_transit = R.id.image_transit;
        public static final int image_view = R.id.image_view;
        public static final int layout_0 = R.id.layout_0;
        public static final int layout_1 = R.id.layout_1;
        public static final int layout_busid = R.id.layout_busid;
        public static final int layout_cities = R.id.layout_cities;
        public static final int layout_container = R.id.layout_container;
        public static final int layout_content = R.id.layout_content;
        public static final int layout_header = R.id.layout_header;
        public static final int layout_map = R.id.layout_map;
        public static final int layout_status = R.id.layout_status;
        public static final int layout_steps_list = R.id.layout_steps_list;
        public static final int list_view = R.id.list_view;
        /**
         * Menu item ids are matched against MenuItem.getItemId(). Each distinct id name gets its
         * own number, so one comparison tells items from every menu apart.
         */
        public static final int menu_color_black = R.id.menu_color_black;
        public static final int menu_color_blue = R.id.menu_color_blue;
        public static final int menu_color_cyan = R.id.menu_color_cyan;
        public static final int menu_color_green = R.id.menu_color_green;
        public static final int menu_color_orange = R.id.menu_color_orange;
        public static final int menu_color_purple = R.id.menu_color_purple;
        public static final int menu_color_red = R.id.menu_color_red;
        public static final int menu_tracker_add = R.id.menu_tracker_add;
        public static final int menu_tracker_reorder = R.id.menu_tracker_reorder;
        public static final int menu_train_select_date = R.id.menu_train_select_date;
        public static final int menu_train_select_station = R.id.menu_train_select_station;
        public static final int metro_view = R.id.metro_view;
        public static final int progress_bar = R.id.progress_bar;
        public static final int radio_best = R.id.radio_best;
        public static final int radio_fewer_transfer = R.id.radio_fewer_transfer;
        public static final int radio_less_walking = R.id.radio_less_walking;
        public static final int radio_routes = R.id.radio_routes;
        public static final int result = R.id.result;
        public static final int scroll_view = R.id.scroll_view;
        public static final int separator = R.id.separator;
        public static final int spinner_type = R.id.spinner_type;
        public static final int tabs = R.id.tabs;
        public static final int text_alias = R.id.text_alias;
        public static final int text_arrtime = R.id.text_arrtime;
        public static final int text_bottom = R.id.text_bottom;
        public static final int text_buffer_bottom = R.id.text_buffer_bottom;
        public static final int text_buffer_gap = R.id.text_buffer_gap;
        public static final int text_buffer_top = R.id.text_buffer_top;
        public static final int text_bus = R.id.text_bus;
        public static final int text_busid = R.id.text_busid;
        public static final int text_busnote = R.id.text_busnote;
        public static final int text_cancel = R.id.text_cancel;
        public static final int text_city = R.id.text_city;
        public static final int text_code_0 = R.id.text_code_0;
        public static final int text_code_1 = R.id.text_code_1;
        public static final int text_colors = R.id.text_colors;
        public static final int text_content = R.id.text_content;
        public static final int text_copyrights = R.id.text_copyrights;
        public static final int text_delay_0 = R.id.text_delay_0;
        public static final int text_delay_1 = R.id.text_delay_1;
        public static final int text_deptime = R.id.text_deptime;
        public static final int text_description = R.id.text_description;
        public static final int text_dir0 = R.id.text_dir0;
        public static final int text_dir1 = R.id.text_dir1;
        public static final int text_estimate = R.id.text_estimate;
        public static final int text_header = R.id.text_header;
        public static final int text_map = R.id.text_map;
        public static final int text_name = R.id.text_name;
        public static final int text_name_0 = R.id.text_name_0;
        public static final int text_name_1 = R.id.text_name_1;
        public static final int text_now = R.id.text_now;
        public static final int text_number = R.id.text_number;
        public static final int text_offline = R.id.text_offline;
        public static final int text_place = R.id.text_place;
        public static final int text_remark = R.id.text_remark;
        public static final int text_remark_0 = R.id.text_remark_0;
        public static final int text_remark_1 = R.id.text_remark_1;
        public static final int text_route = R.id.text_route;
        public static final int text_routename = R.id.text_routename;
        public static final int text_stationame = R.id.text_stationame;
        public static final int text_stop = R.id.text_stop;
        public static final int text_stopname = R.id.text_stopname;
        public static final int text_stops = R.id.text_stops;
        public static final int text_subtitle = R.id.text_subtitle;
        public static final int text_ticket = R.id.text_ticket;
        public static final int text_time = R.id.text_time;
        public static final int text_time_0 = R.id.text_time_0;
        public static final int text_time_1 = R.id.text_time_1;
        public static final int text_title = R.id.text_title;
        public static final int text_toptext = R.id.text_toptext;
        public static final int text_type_0 = R.id.text_type_0;
        public static final int text_type_1 = R.id.text_type_1;
        public static final int text_view = R.id.text_view;
        public static final int text_web = R.id.text_web;
        public static final int view_pager = R.id.view_pager;
        public static final int web_view = R.id.web_view;
    }

    /** Integer values. */
    public static final class IntResources {
        /**
         * Holds the id of an integer resource, not the integer itself. The value must be read with
         * Resources.getInteger; the id is a build-assigned number unrelated to the resource's
         * content.
         */
        public static final int bustracker_api_key = R.integer.bustracker_api_key;
    }

    /** Layouts. */
    public static final class Layout {
        /**
         * Layout ids for setContentView, LayoutInflater.inflate or dialog content. Inflating with
         * a parent and attachToRoot false keeps the root's layout_ attributes, while a null parent
         * drops them.
         */
        public static final int activity_alarm = R.layout.activity_alarm;
        public static final int activity_alarm_options = R.layout.activity_alarm_options;
        public static final int activity_bus = R.layout.activity_bus;
        public static final int activity_color = R.layout.activity_color;
        public static final int activity_directions = R.layout.activity_directions;
        public static final int activity_directionsmap = R.layout.activity_directionsmap;
        public static final int activity_placepicker = R.layout.activity_placepicker;
        public static final int activity_tracker = R.layout.activity_tracker;
        public static final int activity_train = R.layout.activity_train;
        public static final int activity_trip = R.layout.activity_trip;
        public static final int activity_web = R.layout.activity_web;
        public static final int dialog_directions_options = R.layout.dialog_directions_options;
        public static final int dialog_tracker_content = R.layout.dialog_tracker_content;
        public static final int dialog_train_stations = R.layout.dialog_train_stations;
        public static final int dialog_train_timetable = R.layout.dialog_train_timetable;
        public static final int dialog_webview = R.layout.dialog_webview;
        public static final int directions_end = R.layout.directions_end;
        public static final int directions_route = R.layout.directions_route;
        public static final int directions_step = R.layout.directions_step;
        public static final int fragment_metro = R.layout.fragment_metro;
        public static final int fragment_place = R.layout.fragment_place;
        public static final int fragment_tripregion = R.layout.fragment_tripregion;
        public static final int list_default = R.layout.list_default;
        public static final int list_reorder = R.layout.list_reorder;
        public static final int listitem_action = R.layout.listitem_action;
        public static final int listitem_default = R.layout.listitem_default;
        public static final int listitem_file = R.layout.listitem_file;
        public static final int listitem_number = R.layout.listitem_number;
        public static final int listitem_placepicker = R.layout.listitem_placepicker;
        public static final int listitem_region = R.layout.listitem_region;
        public static final int listitem_reorder = R.layout.listitem_reorder;
        public static final int listitem_schedule = R.layout.listitem_schedule;
        public static final int listitem_station = R.layout.listitem_station;
        public static final int listitem_timetable = R.layout.listitem_timetable;
        public static final int listitem_tripline = R.layout.listitem_tripline;
        /**
         * When this is an ArrayAdapter's item layout, its root, or the view with the id given to
         * the adapter, must be a TextView, or the adapter throws when it binds a row.
         */
        public static final int spinner_item_light = R.layout.spinner_item_light;
        public static final int textview_city = R.layout.textview_city;
        public static final int view_bus = R.layout.view_bus;
        public static final int view_folder = R.layout.view_folder;
        public static final int view_nearby_stop = R.layout.view_nearby_stop;
        public static final int view_stop_favorite = R.layout.view_stop_favorite;
        public static final int view_stop_large = R.layout.view_stop_large;
        public static final int view_stop_normal = R.layout.view_stop_normal;
        public static final int view_stop_passby = R.layout.view_stop_passby;
        public static final int view_timetable = R.layout.view_timetable;
        public static final int view_tracker = R.layout.view_tracker;
    }

    /** Option menus. */
    public static final class Menu2 {
        /**
         * Menu resource ids for MenuInflater.inflate. Inflate appends, so inflating the same menu
         * twice into one Menu shows its items twice.
         */
        public static final int color = R.menu.color;
        public static final int tracker = R.menu.tracker;
        public static final int train = R.menu.train;
    }

    /** Raw files. */
    public static final class Raw {
        /**
         * Raw resource ids, opened as streams with Resources.openRawResource or as descriptors
         * with openRawResourceFd. Whoever opens one closes it.
         */
        public static final int apple_ring = R.raw.apple_ring;
    }

    /** Strings. */
    public static final class Strings {
        /**
         * String resource ids, resolved with getString or passed to calls that take a string id,
         * such as Toast.makeText or setTitle. Entries with format arguments need getString(id,
         * args); the plain lookup returns the pattern unformatted. Values resolve per locale at
         * call time, so a cached String does not follow a later locale change.
         */
        public static final int action_add_favorite = R.string.action_add_favorite;
        public static final int action_getoff_alarm = R.string.action_getoff_alarm;
        public static final int action_geton_alarm = R.string.action_geton_alarm;
        public static final int action_goto_route = R.string.action_goto_route;
        public static final int action_remove_favorite = R.string.action_remove_favorite;
        public static final int action_show_routeinfo = R.string.action_show_routeinfo;
        public static final int action_show_stopmap = R.string.action_show_stopmap;
        public static final int action_show_stopname = R.string.action_show_stopname;
        public static final int action_speacker_clock = R.string.action_speacker_clock;
        public static final int action_statusbar_mode = R.string.action_statusbar_mode;
        public static final int alarm_options_cancel = R.string.alarm_options_cancel;
        public static final int alarm_options_route = R.string.alarm_options_route;
        public static final int alarm_status_message_getoff = R.string.alarm_status_message_getoff;
        public static final int alarm_status_message_geton = R.string.alarm_status_message_geton;
        public static final int alarm_status_message_geton_approaching = R.string.alarm_status_message_geton_approaching;
        public static final int alarm_status_message_geton_unknwon = R.string.alarm_status_message_geton_unknwon;
        public static final int alarm_status_speech_geton = R.string.alarm_status_speech_geton;
        public static final int alarm_status_speech_geton_approaching = R.string.alarm_status_speech_geton_approaching;
        public static final int alarm_status_ticker = R.string.alarm_status_ticker;
        public static final int alarm_toast_added = R.string.alarm_toast_added;
        public static final int alarm_toast_removed = R.string.alarm_toast_removed;
        public static final int app_name = R.string.app_name;
        public static final int color_title = R.string.color_title;
        public static final int dialog_cancel = R.string.dialog_cancel;
        public static final int dialog_coordinate_error_message = R.string.dialog_coordinate_error_message;
        public static final int dialog_coordinate_error_title = R.string.dialog_coordinate_error_title;
        public static final int dialog_googleplay_faied_message = R.string.dialog_googleplay_faied_message;
        public static final int dialog_googleplay_faied_title = R.string.dialog_googleplay_faied_title;
        public static final int dialog_no = R.string.dialog_no;
        public static final int dialog_ok = R.string.dialog_ok;
        public static final int dialog_rationale_location_message = R.string.dialog_rationale_location_message;
        public static final int dialog_rationale_location_title = R.string.dialog_rationale_location_title;
        public static final int dialog_rationale_writedisk_message = R.string.dialog_rationale_writedisk_message;
        public static final int dialog_rationale_writedisk_title = R.string.dialog_rationale_writedisk_title;
        public static final int dialog_submit = R.string.dialog_submit;
        public static final int dialog_yes = R.string.dialog_yes;
        public static final int directions_dialog_error_invalid_request = R.string.directions_dialog_error_invalid_request;
        public static final int directions_dialog_error_max_waypoints_exceed = R.string.directions_dialog_error_max_waypoints_exceed;
        public static final int directions_dialog_error_network_error = R.string.directions_dialog_error_network_error;
        public static final int directions_dialog_error_not_found = R.string.directions_dialog_error_not_found;
        public static final int directions_dialog_error_over_query_limit = R.string.directions_dialog_error_over_query_limit;
        public static final int directions_dialog_error_request_denied = R.string.directions_dialog_error_request_denied;
        public static final int directions_dialog_error_title = R.string.directions_dialog_error_title;
        public static final int directions_dialog_error_unkown_error = R.string.directions_dialog_error_unkown_error;
        public static final int directions_dialog_error_zero_result = R.string.directions_dialog_error_zero_result;
        public static final int directions_dialog_geocoding_error_message = R.string.directions_dialog_geocoding_error_message;
        public static final int directions_dialog_geocoding_title = R.string.directions_dialog_geocoding_title;
        public static final int directions_dialog_geocoding_unkown_message = R.string.directions_dialog_geocoding_unkown_message;
        public static final int directions_dialog_openmap_message = R.string.directions_dialog_openmap_message;
        public static final int directions_dialog_openmap_title = R.string.directions_dialog_openmap_title;
        public static final int directions_dialog_options_title = R.string.directions_dialog_options_title;
        public static final int directions_dialog_share_title = R.string.directions_dialog_share_title;
        public static final int directions_emtpy_summary = R.string.directions_emtpy_summary;
        public static final int directions_emtpy_title = R.string.directions_emtpy_title;
        public static final int directions_text_departure = R.string.directions_text_departure;
        public static final int directions_text_destination = R.string.directions_text_destination;
        public static final int directions_text_mylocation = R.string.directions_text_mylocation;
        public static final int directions_title = R.string.directions_title;
        public static final int directionsmap_title = R.string.directionsmap_title;
        public static final int favorites_dialog_reorder_group_title = R.string.favorites_dialog_reorder_group_title;
        /**
         * Like bustracker_api_key, this is only the id of the resource; getString is needed to get
         * its text.
         */
        public static final int google_api_server_key = R.string.google_api_server_key;
        public static final int metro_text_type_khc_card = R.string.metro_text_type_khc_card;
        public static final int metro_text_type_khc_full = R.string.metro_text_type_khc_full;
        public static final int metro_text_type_khc_half = R.string.metro_text_type_khc_half;
        public static final int metro_text_type_khc_student = R.string.metro_text_type_khc_student;
        public static final int metro_text_type_khc_time = R.string.metro_text_type_khc_time;
        public static final int metro_text_type_title = R.string.metro_text_type_title;
        public static final int metro_text_type_tpc_card = R.string.metro_text_type_tpc_card;
        public static final int metro_text_type_tpc_full = R.string.metro_text_type_tpc_full;
        public static final int metro_text_type_tpc_half = R.string.metro_text_type_tpc_half;
        public static final int metro_text_type_tpc_time = R.string.metro_text_type_tpc_time;
        public static final int placepicker_dialog_error_title = R.string.placepicker_dialog_error_title;
        public static final int placepicker_emtpy_summary = R.string.placepicker_emtpy_summary;
        public static final int placepicker_emtpy_title = R.string.placepicker_emtpy_title;
        public static final int placepicker_toast_noresult = R.string.placepicker_toast_noresult;
        public static final int settings_toast_restart = R.string.settings_toast_restart;
        public static final int text_buffer_begin = R.string.text_buffer_begin;
        public static final int text_buffer_end = R.string.text_buffer_end;
        public static final int text_buffer_segmentation = R.string.text_buffer_segmentation;
        public static final int tracker_dialog_action_edit = R.string.tracker_dialog_action_edit;
        public static final int tracker_dialog_action_goto = R.string.tracker_dialog_action_goto;
        public static final int tracker_dialog_action_map = R.string.tracker_dialog_action_map;
        public static final int tracker_dialog_action_remove = R.string.tracker_dialog_action_remove;
        public static final int tracker_dialog_add_title = R.string.tracker_dialog_add_title;
        public static final int tracker_dialog_button_cancel = R.string.tracker_dialog_button_cancel;
        public static final int tracker_dialog_button_save = R.string.tracker_dialog_button_save;
        public static final int tracker_dialog_edit_title = R.string.tracker_dialog_edit_title;
        public static final int tracker_dialog_reorder_title = R.string.tracker_dialog_reorder_title;
        public static final int tracker_emtpy_summary = R.string.tracker_emtpy_summary;
        public static final int tracker_emtpy_title = R.string.tracker_emtpy_title;
        public static final int tracker_title = R.string.tracker_title;
        public static final int train_dialog_station_title = R.string.train_dialog_station_title;
        public static final int train_title = R.string.train_title;
        public static final int trip_title = R.string.trip_title;
        public static final int wearable_alarm_remove = R.string.wearable_alarm_remove;
        public static final int web_title_route_info = R.string.web_title_route_info;
    }

    /** Styles. */
    public static final class StyleResources {
        /**
         * A style id, applied through setTheme before setContentView or passed as the theme
         * argument when a dialog is built. Calling setTheme after content is inflated leaves the
         * views already inflated unchanged.
         */
        public static final int Theme_BusTracker_Dialog_Locked = R.style.Theme_BusTracker_Dialog_Locked;
    }
}
