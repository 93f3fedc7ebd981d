/*
 * Keeps the read-more label id as a compile-time constant under a short name.
 */
package res

import com.quatador.mobile.client.android.abu.bus.R

/** String ids that the podcast views read through this name; each points at the app's R. */
object Strings {
    const val readMore = R.string.read_more
}
