package config

/**
 * Switches of the arrival alarms. Stand-in for the remote switch that the app can't reach yet:
 * nothing is switched on.
 */
object Features {
    /** Whether an idle alarm service stays alive and keeps its notifications. */
    @JvmStatic
    fun isEnabled(): Boolean = false
}
