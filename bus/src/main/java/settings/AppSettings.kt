/*
 * Reports ads as on, reading no setting.
 */
package settings

/** The ad setting: ads show, as no purchase here removes them. */
object AppSettings {
    @JvmStatic
    fun isAdEnabled(): Boolean = true
}
