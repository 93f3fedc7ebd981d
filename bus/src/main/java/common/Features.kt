/*
 * Read-only switches checked at run time: some are fixed at true, others read the locale, the city
 * resource list or the build type, and open launches the in-app browser on the reward-centre URL.
 */
package common

import environment.AppEnvironment
import environment.BuildType
import android.app.Activity
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import config.UrlConfig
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

    @JvmStatic
    fun getBuildType(): BuildType = AppEnvironment.getBuildType()

    /** The loyalty programme's reward centre, where the points are spent, on the bus web site. */
    @JvmStatic
    fun open(activity: Activity) = BrowserActivity.launchWithOptions(activity, url = UrlConfig.getRewardCenterUrl())
}
