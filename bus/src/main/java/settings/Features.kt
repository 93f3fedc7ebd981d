/*
 * A stateless object for feature checks; get returns the object itself.
 */
package settings

/** What the app's settings allow. */
object Features {
    fun get(): Features = this

    /** The bike map shows the device's position. */
    fun isLocationEnabled(): Boolean = true
}
