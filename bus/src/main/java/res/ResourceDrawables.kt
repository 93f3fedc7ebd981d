/*
 * Gives drawable ids the names the code uses. upIndicator, ic_home_as_up and ic_arrow_back_24 all
 * point at the same back arrow, so changing that drawable changes all three.
 */
package res

import com.quatador.mobile.client.android.abu.bus.R

/** Drawable ids that the code reads through this name; each points at the app's R. */
object ResourceDrawables {
    const val ic_arrow_back_24 = R.drawable.ic_arrow_back_24
    /**
     * The search bar icon is the keyboard drawable.
     */
    const val searchBarIcon = R.drawable.ic_keyboard_24px

    // favourite route sort, favourites
    const val upIndicator = R.drawable.ic_arrow_back_24
    const val ic_home_as_up = R.drawable.ic_arrow_back_24
    const val stopMarker = R.drawable.stop_marker
    const val stopMarkerSelected = R.drawable.stop_marker_selected
}
