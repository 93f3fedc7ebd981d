/*
 * A single-method callback for the place picker's map camera.
 */
package search

/** A place picker's map: told when a camera move ends without settling, e.g. when the screen leaves. */
interface PlaceListener {
    fun onCameraMoveCanceled()
}
