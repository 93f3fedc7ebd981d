/*
 * Always returns false; the switch is fixed in code.
 */
package common

/** Whether screens make their view models with a factory of their own instead of the default one. */
object ViewModelFactoryConfig {
    @JvmStatic
    fun useCustomFactory(): Boolean = false
}
