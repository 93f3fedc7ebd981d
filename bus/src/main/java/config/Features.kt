package config

/**
 * Remote switches: the arrival alarms', the nearby stops' and the arrival timer's, and the language
 * names are asked in. Stand-in for the remote switch that the app can't reach yet: nothing is
 * switched on.
 */
object Features {
    /** Whether an idle alarm service stays alive and keeps its notifications. */
    @JvmStatic
    fun isEnabled(): Boolean = false

    /** Nearby stops show how many buses are coming (and no stop map). */
    @JvmStatic
    fun isEstimationNBusEnabled(): Boolean = false

    /** Nearby stops refresh their estimates while shown. */
    @JvmStatic
    fun isBackgroundScanningEnabled(): Boolean = false

    /** The arrival timer speaks in Taiwanese Mandarin. */
    @JvmStatic
    fun isSpeakerSupported(): Boolean = false

    /** Whether the device's language is Chinese, for names from the servers. */
    @JvmStatic
    fun isChinese(): Boolean = java.util.Locale.getDefault().language == "zh"
}
