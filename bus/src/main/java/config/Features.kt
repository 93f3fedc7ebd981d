package config

/**
 * Switches of the arrival alarms, and the language names are asked in. Stand-in for the remote
 * switch that the app can't reach yet: nothing is switched on.
 */
object Features {
    /** Whether an idle alarm service stays alive and keeps its notifications. */
    @JvmStatic
    fun isEnabled(): Boolean = false

    /** Whether the device's language is Chinese, for names from the servers. */
    @JvmStatic
    fun isChinese(): Boolean = java.util.Locale.getDefault().language == "zh"
}
