/*
 * One shared instance hands out flags for the expanded regions.
 */
package config

/**
 * The switch for the railway's expanded regions (the new load-failure texts). Its remote
 * configuration is not reachable in this build, so it stays off.
 */
class RegionFlags private constructor() {
    class Flag(private val enabled: Boolean) {
        fun enabled(): Boolean = enabled
    }

    /**
     * Each call makes a new Flag, and its enabled() is always false.
     */
    fun current(): Flag = Flag(false)

    companion object {
        val instance = RegionFlags()
    }
}
