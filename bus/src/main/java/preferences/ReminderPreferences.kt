/*
 * Wraps one private preferences file with typed getters and setters. Every access fetches the file
 * through the application instance, so nothing is cached here. Writes use apply: they reach disk
 * later, but a read right after sees the new value in memory. Booleans default to false except
 * enabled; counts default to 0 and the tab to -1. Keys passed to canRequestWith share the file
 * with the named settings, so a key equal to one of those would read that setting.
 */
package preferences

import android.content.Context
import com.quatador.mobile.client.android.abu.bus.BaseApplication

/**
 * The loyalty reminders' settings and counts, and whether the thanks for a first route report was
 * shown, and the location permission requests the user passed on, in the app's preferences.
 */
object ReminderPreferences {

    /**
     * A getter, not a stored field, so the file is looked up through the application on every read
     * or write.
     */
    private val preferences get() = BaseApplication.instance.getSharedPreferences("reminder_preferences", Context.MODE_PRIVATE)

    /** Whether the user wants loyalty reminders. */
    var enabled: Boolean
        get() = preferences.getBoolean("enabled", true)
        set(value) = preferences.edit().putBoolean("enabled", value).apply()

    /** Check-in reminders shown so far. */
    var checkInCount: Int
        get() = preferences.getInt("check_in_count", 0)
        set(value) = preferences.edit().putInt("check_in_count", value).apply()

    /** Join reminders shown so far. */
    var joinCount: Int
        get() = preferences.getInt("join_count", 0)
        set(value) = preferences.edit().putInt("join_count", value).apply()

    /** Whether the thanks for a first route report has been shown. */
    fun isShown(): Boolean = preferences.getBoolean("report_thanks_shown", false)

    /**
     * Called with false, it lets the thanks show again.
     */
    fun setShown(shown: Boolean) = preferences.edit().putBoolean("report_thanks_shown", shown).apply()

    /** Whether the user passed on upgrading an approximate location to a precise one. */
    fun hasSkippedLocationUpgrade(): Boolean = preferences.getBoolean("location_upgrade_skipped", false)

    /** Whether a permission request may still be made under the "don't ask again" [key]. */
    fun canRequestWith(key: String): Boolean = !preferences.getBoolean(key, false)

    /** The user dismissed the request under [key]: it is not made again. */
    fun dismissRequestWith(key: String) = preferences.edit().putBoolean(key, true).apply()
    /** The airport-bus screen's last tab; -1 before one is stored. */
    fun airportBusTab(): Int = preferences.getInt("airport_bus_tab", -1)

    /**
     * Stored as given. The getter's -1 means none yet, so storing -1 reads back as unset.
     */
    fun setAirportBusTab(tab: Int) = preferences.edit().putInt("airport_bus_tab", tab).apply()

    /** The trees grown when the collection's new tree was last looked at. */
    fun treeCountSeen(): Int = preferences.getInt("tree_count_seen", 0)

    /**
     * Overwrites the previous count; nothing here checks that the count grows.
     */
    fun setTreeCountSeen(count: Int) = preferences.edit().putInt("tree_count_seen", count).apply()

    /** Whether the loyalty programme's introduction has been shown. */
    fun isIntroShown(): Boolean = preferences.getBoolean("intro_shown", false)

    /**
     * Called with false, it lets the introduction show again.
     */
    fun setIntroShown(shown: Boolean) = preferences.edit().putBoolean("intro_shown", shown).apply()
}
