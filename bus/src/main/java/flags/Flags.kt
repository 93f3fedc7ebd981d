/*
 * isEnabled is constant true, so every check of it takes the enabled branch.
 */
package flags

/**
 * The app's feature switch for the full route menu (map, info, locate, favourite, time issue and
 * report). Its remote configuration is not reachable in this build, so the shipped default, on,
 * stands.
 */
object Flags {
    fun isEnabled(): Boolean = true
}
