/*
 * Fades views in and out over FADE_MILLIS, 300 ms.
 */
package views

import android.view.View

/** Shows the view, fading it in. */
fun View.fadeIn() {
    // Cancelling drops a running fadeOut's end action, which would otherwise hide the view again
    // after it fades in.
    animate().cancel()
    alpha = 0f
    visibility = View.VISIBLE
    animate().alpha(1f).setDuration(FADE_MILLIS)
}

/** Fades the view out, then hides it. */
fun View.fadeOut() {
    animate().cancel()
    animate().alpha(0f).setDuration(FADE_MILLIS).withEndAction { visibility = View.INVISIBLE }
}

private const val FADE_MILLIS = 300L
