/*
 * Exposes the info window text style id as a compile-time constant.
 */
package res

import com.quatador.mobile.client.android.abu.bus.R

/** Style ids that the code reads through this name; each points at the app's R. */
object StyleIds {
    const val infoWindowText = R.style.InfoWindowText
}
