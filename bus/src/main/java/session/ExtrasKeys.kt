/*
 * String keys that browser clients and the podcast service read from extras bundles.
 */
package session

/** Keys of the extras that browser clients hand the podcast service. */
object ExtrasKeys {
    const val OFFSET = "key_offset"
    const val LIMIT = "key_limit"
    /** Where to start playing, in milliseconds. */
    const val POSITION = "key_position"
}
