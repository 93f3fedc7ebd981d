/*
 * Gives the podcast views' read-more text colour its own name.
 */
package res

import com.quatador.mobile.client.android.abu.bus.R

/** Colour ids that the podcast views read through this name; each points at the app's R. */
object Colors {
    const val readMoreText = R.color.read_more_text
}
