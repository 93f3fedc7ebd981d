package common

import java.util.Locale

/** Switches that depend on where and how the app runs. */
object Features {
    @JvmStatic
    fun isChineseLocale(): Boolean = Locale.getDefault().language == Locale.CHINESE.language

    /** The route search lets the user leave out cities when the bus data holds several. */
    @JvmStatic
    fun isCityFilterEnabled(): Boolean = CityList.all().size > 1

    /** The metro screen switches to the city nearest the device. */
    @JvmStatic
    fun isEnabled(): Boolean = true

    /** The route search's keyword search on the system keyboard, beside the bus keypad. */
    fun isSearchEnabled(): Boolean = true

    /** The station timetable screen finds the stations near the device. */
    @JvmStatic
    fun isRailwayLocationEnabled(): Boolean = true
}
