package common

import java.util.Locale

/** Switches that depend on where and how the app runs. */
object Features {
    @JvmStatic
    fun isChineseLocale(): Boolean = Locale.getDefault().language == Locale.CHINESE.language

    /** The route search lets the user leave out cities when the bus data holds several. */
    @JvmStatic
    fun isCityFilterEnabled(): Boolean = CityList.all().size > 1
}
