/*
 * Maps the layouts' numeric scenario attribute to a banner scenario and back.
 */
package adconfig

/** Settings of the banner ads. */
object BannerAdConfig {
    /** Where a banner shows, as the layouts' scenarioType attribute names it by number. */
    enum class ScenarioType(private val value: Int) {
        Default(0),
        LoyalPlant(1);

        fun value(): Int = value

        /**
         * fromValue(1) gives LoyalPlant; any other number, such as 7, falls back to Default.
         */
        companion object {
            /** The scenario with that number; Default for an unknown one. */
            @JvmStatic
            fun fromValue(value: Int): ScenarioType = entries.firstOrNull { it.value == value } ?: Default
        }
    }
}
