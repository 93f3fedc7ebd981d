package res

import com.quatador.mobile.client.android.abu.bus.R

/** Colour ids that the code reads through this name; each points at the app's R. */
object ColorIds {
    const val bannerBackground = R.color.banner_background
    const val bus_icon = R.color.bus_icon
    const val busIdText = R.color.bus_id_text
    const val tabTextSelected = R.color.tab_text_selected
    const val tabTextUnselected = R.color.tab_text_unselected
    const val text_middle_grey = R.color.text_middle_grey
    const val stopIconPrimary = R.color.stop_icon_primary
    const val stopIconSecondary = R.color.stop_icon_secondary

    // favourite route sort, favourites
    const val snackbar_background = R.color.snackbar_background
}
