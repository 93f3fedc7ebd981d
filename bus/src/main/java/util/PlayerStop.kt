/*
 * Stops a player and, when reset is asked, also clears its media items.
 */
package util

import com.google.android.exoplayer2.Player

/** ExoPlayer 2's stop(reset), which 2.19 splits in two: stops, and with reset drops the queue too. */
fun Player.stop(reset: Boolean) {
    stop()
    if (reset) clearMediaItems()
}
