package resources

import com.quatador.mobile.client.android.abu.bus.R

/** String resource ids that the code reads through this name; each points at the app's R. */
object ResourceStrings {
    const val colorsScreenName = R.string.colors_screen_name
}
