/*
 * Maps the numeric error codes a server returns to fixed behaviour flags and to the pair of string
 * resources the app shows for each. Gson turns a JSON value such as "40402" into the matching
 * constant through each entry's @SerializedName, and the code field repeats that number as an Int.
 * Callers then read isOverLimit and isAuthFail to choose how to react, and shouldDisplayErrorCode
 * to decide whether the number appears next to the title and description. The last two entries
 * have no numeric serialized name and share code 0, so they cover failures that a numbered server
 * code does not report.
 */
package com.quatador.mobile.client.android.abu.bus.model.preference

import androidx.annotation.StringRes
import com.google.gson.annotations.SerializedName
import res.ResourceStrings

enum class ErrorCode(
    val isOverLimit: Boolean,
    val isAuthFail: Boolean,
    @StringRes val errorTitleRes: Int,
    @StringRes val errorDescriptionRes: Int,
    val code: Int,
    val shouldDisplayErrorCode: Boolean,
) {
    /**
     * Apart from the 409xx count codes, BadInput is the only entry with isOverLimit set. Like most
     * 400xx-level input codes here, it hides its numeric code.
     */
    @SerializedName("40000")
    BadInput(
        isOverLimit = true,
        isAuthFail = false,
        errorTitleRes = ResourceStrings.error_bad_input_title,
        errorDescriptionRes = ResourceStrings.error_bad_input_description,
        code = 40000,
        shouldDisplayErrorCode = false,
    ),

    /**
     * 40007 and 40008 show their numeric code, unlike BadInput.
     */
    @SerializedName("40007")
    MissingField(
        isOverLimit = false,
        isAuthFail = false,
        errorTitleRes = ResourceStrings.error_missing_field_title,
        errorDescriptionRes = ResourceStrings.error_missing_field_description,
        code = 40007,
        shouldDisplayErrorCode = true,
    ),

    /**
     * This entry has the same flags as MissingField and differs only in its code and resources, so
     * a caller that branches on the flags treats the two alike.
     */
    @SerializedName("40008")
    TotalMismatch(
        isOverLimit = false,
        isAuthFail = false,
        errorTitleRes = ResourceStrings.error_total_mismatch_title,
        errorDescriptionRes = ResourceStrings.error_total_mismatch_description,
        code = 40008,
        shouldDisplayErrorCode = true,
    ),

    /**
     * Only the 40111–40113 cookie codes and 40331–40332 crumb codes set isAuthFail, and none of
     * them shows its code.
     */
    @SerializedName("40111")
    CookieInvalid(
        isOverLimit = false,
        isAuthFail = true,
        errorTitleRes = ResourceStrings.error_cookie_invalid_title,
        errorDescriptionRes = ResourceStrings.error_cookie_invalid_description,
        code = 40111,
        shouldDisplayErrorCode = false,
    ),

    /**
     * Although this entry is not named for a cookie, it carries the same flags as the cookie codes
     * on either side of it.
     */
    @SerializedName("40112")
    AuthInternalFailure(
        isOverLimit = false,
        isAuthFail = true,
        errorTitleRes = ResourceStrings.error_auth_internal_failure_title,
        errorDescriptionRes = ResourceStrings.error_auth_internal_failure_description,
        code = 40112,
        shouldDisplayErrorCode = false,
    ),

    /**
     * This entry has the same flags as CookieInvalid, so any branch on isAuthFail handles an
     * expired cookie and an invalid one the same way.
     */
    @SerializedName("40113")
    CookieExpired(
        isOverLimit = false,
        isAuthFail = true,
        errorTitleRes = ResourceStrings.error_cookie_expired_title,
        errorDescriptionRes = ResourceStrings.error_cookie_expired_description,
        code = 40113,
        shouldDisplayErrorCode = false,
    ),

    /**
     * The auth-failure group continues into 403xx here, so a caller testing isAuthFail treats
     * 40331 exactly as it treats 40111.
     */
    @SerializedName("40331")
    CannotGetCrumbFromCookie(
        isOverLimit = false,
        isAuthFail = true,
        errorTitleRes = ResourceStrings.error_cannot_get_crumb_from_cookie_title,
        errorDescriptionRes = ResourceStrings.error_cannot_get_crumb_from_cookie_description,
        code = 40331,
        shouldDisplayErrorCode = false,
    ),

    /**
     * Five entries in all set isAuthFail, and this is the last of them in declaration order.
     */
    @SerializedName("40332")
    CrumbInvalid(
        isOverLimit = false,
        isAuthFail = true,
        errorTitleRes = ResourceStrings.error_crumb_invalid_title,
        errorDescriptionRes = ResourceStrings.error_crumb_invalid_description,
        code = 40332,
        shouldDisplayErrorCode = false,
    ),

    /**
     * 40333 sits among the crumb codes but is not an auth failure.
     */
    @SerializedName("40333")
    UserFromBlockedRegion(
        isOverLimit = false,
        isAuthFail = false,
        errorTitleRes = ResourceStrings.error_user_from_blocked_region_title,
        errorDescriptionRes = ResourceStrings.error_user_from_blocked_region_description,
        code = 40333,
        shouldDisplayErrorCode = false,
    ),


    /**
     * Every 404xx not-found code shows its numeric code.
     */
    @SerializedName("40401")
    RouteGroupNotFound(
        isOverLimit = false,
        isAuthFail = false,
        errorTitleRes = ResourceStrings.error_route_group_not_found_title,
        errorDescriptionRes = ResourceStrings.error_route_group_not_found_description,
        code = 40401,
        shouldDisplayErrorCode = true,
    ),

    /**
     * Through 404xx and 409xx, odd codes name a group and the even code after it names a single
     * item of the same kind, for example 40401 and 40402.
     */
    @SerializedName("40402")
    RouteNotFound(
        isOverLimit = false,
        isAuthFail = false,
        errorTitleRes = ResourceStrings.error_route_not_found_title,
        errorDescriptionRes = ResourceStrings.error_route_not_found_description,
        code = 40402,
        shouldDisplayErrorCode = true,
    ),

    /**
     * The last two digits of each 404xx code match the 409xx count code for the same kind. For
     * example, 40403 pairs with 40903.
     */
    @SerializedName("40403")
    StopGroupNotFound(
        isOverLimit = false,
        isAuthFail = false,
        errorTitleRes = ResourceStrings.error_stop_group_not_found_title,
        errorDescriptionRes = ResourceStrings.error_stop_group_not_found_description,
        code = 40403,
        shouldDisplayErrorCode = true,
    ),

    /**
     * This is the item code that follows its group code 40403 and has the same flags.
     */
    @SerializedName("40404")
    StopNotFound(
        isOverLimit = false,
        isAuthFail = false,
        errorTitleRes = ResourceStrings.error_stop_not_found_title,
        errorDescriptionRes = ResourceStrings.error_stop_not_found_description,
        code = 40404,
        shouldDisplayErrorCode = true,
    ),

    /**
     * The bus pair 40405 and 40406 closes the 404xx range, matching the bus pair 40905 and 40906
     * in 409xx.
     */
    @SerializedName("40405")
    BusGroupNotFound(
        isOverLimit = false,
        isAuthFail = false,
        errorTitleRes = ResourceStrings.error_bus_group_not_found_title,
        errorDescriptionRes = ResourceStrings.error_bus_group_not_found_description,
        code = 40405,
        shouldDisplayErrorCode = true,
    ),

    /**
     * This is the last not-found entry, and its flags are identical to those of the other five
     * 404xx entries.
     */
    @SerializedName("40406")
    BusNotFound(
        isOverLimit = false,
        isAuthFail = false,
        errorTitleRes = ResourceStrings.error_bus_not_found_title,
        errorDescriptionRes = ResourceStrings.error_bus_not_found_description,
        code = 40406,
        shouldDisplayErrorCode = true,
    ),

    /**
     * Every 409xx count code sets isOverLimit. Only 40901 and 40905 show their numeric code.
     */
    @SerializedName("40901")
    RouteGroupCountExceed(
        isOverLimit = true,
        isAuthFail = false,
        errorTitleRes = ResourceStrings.error_route_group_count_exceed_title,
        errorDescriptionRes = ResourceStrings.error_route_group_count_exceed_description,
        code = 40901,
        shouldDisplayErrorCode = true,
    ),

    /**
     * Unlike its group counterpart 40901, this code hides its number, so the title and description
     * alone must explain the limit to the user.
     */
    @SerializedName("40902")
    RouteCountExceed(
        isOverLimit = true,
        isAuthFail = false,
        errorTitleRes = ResourceStrings.error_route_count_exceed_title,
        errorDescriptionRes = ResourceStrings.error_route_count_exceed_description,
        code = 40902,
        shouldDisplayErrorCode = false,
    ),


    /**
     * Among the three group count codes, 40901, 40903 and 40905, this is the only one that hides
     * its number.
     */
    @SerializedName("40903")
    StopGroupCountExceed(
        isOverLimit = true,
        isAuthFail = false,
        errorTitleRes = ResourceStrings.error_stop_group_count_exceed_title,
        errorDescriptionRes = ResourceStrings.error_stop_group_count_exceed_description,
        code = 40903,
        shouldDisplayErrorCode = false,
    ),

    @SerializedName("40904")
    StopCountCountExceed(
        isOverLimit = true,
        isAuthFail = false,
        errorTitleRes = ResourceStrings.error_stop_count_count_exceed_title,
        errorDescriptionRes = ResourceStrings.error_stop_count_count_exceed_description,
        code = 40904,
        shouldDisplayErrorCode = false,
    ),

    /**
     * Together with 40901, this is one of only two 409xx entries that show their number, and both
     * are group codes.
     */
    @SerializedName("40905")
    BusGroupCountExceed(
        isOverLimit = true,
        isAuthFail = false,
        errorTitleRes = ResourceStrings.error_bus_group_count_exceed_title,
        errorDescriptionRes = ResourceStrings.error_bus_group_count_exceed_description,
        code = 40905,
        shouldDisplayErrorCode = true,
    ),

    /**
     * This is the last over-limit entry. Grouping by isOverLimit gives seven entries: BadInput
     * plus the six 409xx codes.
     */
    @SerializedName("40906")
    BusCountCountExceed(
        isOverLimit = true,
        isAuthFail = false,
        errorTitleRes = ResourceStrings.error_bus_count_count_exceed_title,
        errorDescriptionRes = ResourceStrings.error_bus_count_count_exceed_description,
        code = 40906,
        shouldDisplayErrorCode = false,
    ),

    /**
     * Both 5xxxx codes show their numeric code. Declaration order, and so ordinal, does not follow
     * code order here.
     */
    @SerializedName("50300")
    ServiceUnavailable(
        isOverLimit = false,
        isAuthFail = false,
        errorTitleRes = ResourceStrings.error_service_unavailable_title,
        errorDescriptionRes = ResourceStrings.error_service_unavailable_description,
        code = 50300,
        shouldDisplayErrorCode = true,
    ),

    /**
     * This is the generic server failure. Like ServiceUnavailable, it sets neither flag, so
     * neither over-limit nor auth-failure handling fires for it.
     */
    @SerializedName("50000")
    ServiceUnknownError(
        isOverLimit = false,
        isAuthFail = false,
        errorTitleRes = ResourceStrings.error_service_unknown_error_title,
        errorDescriptionRes = ResourceStrings.error_service_unknown_error_description,
        code = 50000,
        shouldDisplayErrorCode = true,
    ),

    ParseFail(
        isOverLimit = false,
        isAuthFail = false,
        errorTitleRes = ResourceStrings.error_parse_fail_title,
        errorDescriptionRes = ResourceStrings.error_parse_fail_description,
        code = 0,
        shouldDisplayErrorCode = false,
    ),

    /**
     * PreferenceException.notImplementException uses this entry.
     */
    Unspecified(
        isOverLimit = false,
        isAuthFail = false,
        errorTitleRes = ResourceStrings.error_unspecified_title,
        errorDescriptionRes = ResourceStrings.error_unspecified_description,
        code = 0,
        shouldDisplayErrorCode = false,
    )
}
