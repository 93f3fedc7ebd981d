package flags

/** Parts of the app that are switched on. */
object FeatureFlags {
    /** The loyalty programme links to its reward centre. */
    @JvmStatic
    fun isRewardEnabled(): Boolean = true
}
