/*
 * Builds one MediaMetadataCompat with no keys and hands out that same instance from every create()
 * call.
 */
package common

import android.support.v4.media.MediaMetadataCompat

/** Nothing playing: one instance, so that comparing with it tells. */
object EmptyMetadata {
    private val EMPTY: MediaMetadataCompat = MediaMetadataCompat.Builder().build()

    fun create(): MediaMetadataCompat = EMPTY
}
