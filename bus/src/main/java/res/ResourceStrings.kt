/*
 * Collects string resource ids as compile-time constants, under names the code uses that often
 * differ from the resource names. Being const lets them appear in annotations and when branches.
 * Each error kind has a title id and a description id. The rest are screen titles, dialog texts,
 * alarm and speech messages and favourites texts. Every const val here needs its R field to be a
 * compile-time constant, which holds for an application module's R. In a library module, where R
 * fields are not final, this object would not compile.
 */
package res

import com.quatador.mobile.client.android.abu.bus.R

/** String resource ids that the code reads through this name; each points at the app's R. */
object ResourceStrings {
    /**
     * The Kotlin name differs from the resource name: the XML entry to edit is app_name, not
     * application_name.
     */
    const val application_name = R.string.app_name
    /**
     * Points at route_search_hint, so renaming the resource means changing this line, while
     * renaming the constant means changing its callers.
     */
    const val searchHint = R.string.route_search_hint
    const val premium_title = R.string.premium_title
    const val wallet_post_title = R.string.wallet_post_title
    const val default_group_name = R.string.default_group_name
    const val search_action_default_text = R.string.search_action_default_text
    /**
     * Errors come in pairs from here to the blocked-region pair, a _title and a _description for
     * the same kind. A new error kind keeps the pattern, with both strings in the XML and both
     * constants here.
     */
    const val error_auth_internal_failure_description = R.string.error_auth_internal_failure_description
    const val error_auth_internal_failure_title = R.string.error_auth_internal_failure_title
    const val error_bad_input_description = R.string.error_bad_input_description
    const val error_bad_input_title = R.string.error_bad_input_title
    const val error_bus_count_count_exceed_description = R.string.error_bus_count_count_exceed_description
    const val error_bus_count_count_exceed_title = R.string.error_bus_count_count_exceed_title
    const val error_bus_group_count_exceed_description = R.string.error_bus_group_count_exceed_description
    const val error_bus_group_count_exceed_title = R.string.error_bus_group_count_exceed_title
    const val error_bus_group_not_found_description = R.string.error_bus_group_not_found_description
    const val error_bus_group_not_found_title = R.string.error_bus_group_not_found_title
    const val error_bus_not_found_description = R.string.error_bus_not_found_description
    const val error_bus_not_found_title = R.string.error_bus_not_found_title
    const val error_cannot_get_crumb_from_cookie_description = R.string.error_cannot_get_crumb_from_cookie_description
    const val error_cannot_get_crumb_from_cookie_title = R.string.error_cannot_get_crumb_from_cookie_title
    const val error_cookie_expired_description = R.string.error_cookie_expired_description
    const val error_cookie_expired_title = R.string.error_cookie_expired_title
    const val error_cookie_invalid_description = R.string.error_cookie_invalid_description
    const val error_cookie_invalid_title = R.string.error_cookie_invalid_title
    const val error_crumb_invalid_description = R.string.error_crumb_invalid_description
    const val error_crumb_invalid_title = R.string.error_crumb_invalid_title
    const val error_missing_field_description = R.string.error_missing_field_description
    const val error_missing_field_title = R.string.error_missing_field_title
    const val error_parse_fail_description = R.string.error_parse_fail_description
    const val error_parse_fail_title = R.string.error_parse_fail_title
    const val error_route_count_exceed_description = R.string.error_route_count_exceed_description
    const val error_route_count_exceed_title = R.string.error_route_count_exceed_title
    const val error_route_group_count_exceed_description = R.string.error_route_group_count_exceed_description
    const val error_route_group_count_exceed_title = R.string.error_route_group_count_exceed_title
    const val error_route_group_not_found_description = R.string.error_route_group_not_found_description
    const val error_route_group_not_found_title = R.string.error_route_group_not_found_title
    const val error_route_not_found_description = R.string.error_route_not_found_description
    const val error_route_not_found_title = R.string.error_route_not_found_title
    const val error_service_unavailable_description = R.string.error_service_unavailable_description
    const val error_service_unavailable_title = R.string.error_service_unavailable_title
    const val error_service_unknown_error_description = R.string.error_service_unknown_error_description
    const val error_service_unknown_error_title = R.string.error_service_unknown_error_title
    const val error_stop_count_count_exceed_description = R.string.error_stop_count_count_exceed_description
    const val error_stop_count_count_exceed_title = R.string.error_stop_count_count_exceed_title
    const val error_stop_group_count_exceed_description = R.string.error_stop_group_count_exceed_description
    const val error_stop_group_count_exceed_title = R.string.error_stop_group_count_exceed_title
    const val error_stop_group_not_found_description = R.string.error_stop_group_not_found_description
    const val error_stop_group_not_found_title = R.string.error_stop_group_not_found_title
    const val error_stop_not_found_description = R.string.error_stop_not_found_description
    const val error_stop_not_found_title = R.string.error_stop_not_found_title
    const val error_total_mismatch_description = R.string.error_total_mismatch_description
    const val error_total_mismatch_title = R.string.error_total_mismatch_title
    const val error_unspecified_description = R.string.error_unspecified_description
    const val error_unspecified_title = R.string.error_unspecified_title
    const val error_user_from_blocked_region_description = R.string.error_user_from_blocked_region_description
    const val error_user_from_blocked_region_title = R.string.error_user_from_blocked_region_title
    /**
     * These four point at alarm_* resources, and speechOn and speechOff carry the alarm_speech_
     * prefix only on the resource side, so searches by the Kotlin name miss the XML.
     */
    const val alarmCreated = R.string.alarm_created
    const val alarmCancelled = R.string.alarm_cancelled
    const val speechOn = R.string.alarm_speech_on
    const val speechOff = R.string.alarm_speech_off

    // favourite route sort, favourites
    const val favoriteRouteSortTitle = R.string.favorite_route_sort_title
    /**
     * The favourites ids keep their resource names one to one, unlike the camel-case names around
     * them.
     */
    const val favorites_title = R.string.favorites_title
    const val favorites_group_locked = R.string.favorites_group_locked
    const val favorites_event_message = R.string.favorites_event_message
    const val preference_error = R.string.preference_error
    const val general_error = R.string.general_error
    const val stopMapTitle = R.string.stop_map_title
    /**
     * The location ids map one to one onto location_permission_* and location_upgrade_* resources,
     * keeping the tail of each name.
     */
    const val locationPermissionTitle = R.string.location_permission_title
    const val locationPermissionDescription = R.string.location_permission_description
    const val locationPermissionRetry = R.string.location_permission_retry
    const val locationPermissionNever = R.string.location_permission_never
    const val locationUpgradeTitle = R.string.location_upgrade_title
    const val locationUpgradeDescription = R.string.location_upgrade_description
    const val locationUpgradeAllow = R.string.location_upgrade_allow
    const val locationUpgradeSkip = R.string.location_upgrade_skip
    const val directionsTitle = R.string.directions_title
    const val estimation_placeholder = R.string.estimation_placeholder
    const val nearby_title = R.string.nearby_title
    const val location_permission_required = R.string.location_permission_required
    const val ttsUnavailable = R.string.tts_unavailable
    const val arrivalTimerTitle = R.string.arrival_timer_title
    const val speechOptionsTitle = R.string.speech_options_title
    /**
     * confirm and cancel point at the speech options strings, not at shared labels. A dialog that
     * needs a generic cancel can use resources.R.string.common_cancel instead.
     */
    const val confirm = R.string.speech_options_confirm
    const val cancel = R.string.speech_options_cancel
    const val speechWhenChanged = R.string.speech_when_changed
    /**
     * These are label ids only; the intervals in seconds are not stored in them.
     */
    const val speechEvery15Seconds = R.string.speech_every_15_seconds
    const val speechEvery30Seconds = R.string.speech_every_30_seconds
    // metro
    const val metroTitle = R.string.metro_title

    // tree collection
    const val collectedCount = R.string.collected_count
    const val earnedCount = R.string.earned_count

    // loyalty agreement
    const val loyalty_agreement_title = R.string.loyalty_agreement_title
    /**
     * The leave dialog's title, message and two button labels keep their resource names one to
     * one.
     */
    const val leave_dialog_title = R.string.leave_dialog_title
    const val leave_dialog_message = R.string.leave_dialog_message
    const val leave_dialog_positive = R.string.leave_dialog_positive
    const val leave_dialog_negative = R.string.leave_dialog_negative
}
