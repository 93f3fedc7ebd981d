/*
 * Keeps the app's settings in a private preferences file: the estimate style, the auto-update
 * mode, the region and version of the downloaded bus database, and the times of the last server
 * check and the last hash list read. Enums are stored by name and read back with valueOf, and each
 * getter supplies a default when its key is absent. The app's region is not stored; it follows
 * from whether the application reports the Japan build.
 */
package settings

import android.content.Context
import com.quatador.mobile.client.android.abu.bus.BaseApplication

/**
 * The app's settings, in its preferences; so far how estimates show, and those of the bus data
 * update: the region whose data the app shows and the one its database holds, that data's version,
 * the auto-update mode, and when the server was last checked and the route hash list last read.
 */
class ThemeColors(context: Context) {

    private val preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    /**
     * False when the application is not a BaseApplication, so such a context gets Taiwan.
     */
    private val japan = (context.applicationContext as? BaseApplication)?.isJapan == true
    private val colors = theme.ThemeColors(context)

    /** A region of bus data, by the code the data server names it with. */
    enum class Region(val code: String) { Taiwan("twn"), Japan("jpn") }

    enum class AutoUpdate { Enabled, EnabledWifiOnly, Disabled }

    /** How an estimate shows: minutes to go, or the arrival's clock time. */
    enum class EstimationStyle {
        Minutes, ClockTime;

        /**
         * The ordinal ties the value to declaration order: Minutes is 0, ClockTime is 1.
         */
        fun value(): Int = ordinal
    }

    fun estimationStyle(): EstimationStyle =
        EstimationStyle.valueOf(preferences.getString(KEY_ESTIMATION_STYLE, null) ?: EstimationStyle.Minutes.name)

    fun setEstimationStyle(style: EstimationStyle) = preferences.edit().putString(KEY_ESTIMATION_STYLE, style.name).apply()

    fun setAutoUpdate(mode: AutoUpdate) = preferences.edit().putString(KEY_AUTO_UPDATE, mode.name).apply()

    /** The region of the app: the Japan build shows Japan's buses. */
    fun currentRegion(): Region = if (japan) Region.Japan else Region.Taiwan

    /** The region of the downloaded database; null before the first download. */
    fun savedRegion(): Region? = preferences.getString(KEY_REGION, null)?.let { Region.valueOf(it) }

    /** The data version of the downloaded database; 0 before the first download. */
    fun localVersion(): Int = preferences.getInt(KEY_VERSION, 0)

    /**
     * Unset means Wi-Fi only.
     */
    fun autoUpdateSetting(): AutoUpdate =
        AutoUpdate.valueOf(preferences.getString(KEY_AUTO_UPDATE, null) ?: AutoUpdate.EnabledWifiOnly.name)

    /** When the update check last succeeded (epoch milliseconds). */
    fun lastCheckTime(): Long = preferences.getLong(KEY_LAST_CHECK, 0)

    /** The route hash list is read again once a day. */
    fun needsHashList(): Boolean =
        System.currentTimeMillis() - preferences.getLong(KEY_HASH_LIST, 0) > HASH_LIST_INTERVAL

    fun markHashListUpdated() {
        preferences.edit().putLong(KEY_HASH_LIST, System.currentTimeMillis()).apply()
    }

    fun markChecked() {
        preferences.edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()
    }

    /** Records the database just downloaded: its version and region. */
    fun saveDatabase(version: Int, region: Region) {
        // Version and region go in one edit, so they are applied together.
        preferences.edit().putInt(KEY_VERSION, version).putString(KEY_REGION, region.name).apply()
    }

    /** The screens' key colour (the primary colour), as a flow for Compose screens. */
    fun flow(): kotlinx.coroutines.flow.StateFlow<Int> = kotlinx.coroutines.flow.MutableStateFlow(colors.primaryColor())

    companion object {
        private const val NAME = "bus_data_settings"
        private const val KEY_REGION = "database_region"
        private const val KEY_VERSION = "database_version"
        private const val KEY_AUTO_UPDATE = "auto_update"
        private const val KEY_ESTIMATION_STYLE = "estimation_style"
        private const val KEY_LAST_CHECK = "last_check_time"
        private const val KEY_HASH_LIST = "hash_list_time"
        // One day in milliseconds, 86,400,000. A hash list read 25 hours ago is 90,000,000 ms old,
        // over this interval, so it is due. One never read counts from 0 and is always due.
        private const val HASH_LIST_INTERVAL = 24 * 60 * 60 * 1000L
    }
}
