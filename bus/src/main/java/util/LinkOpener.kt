/*
 * Opens a non-empty address in the app's own browser screen, passing it as the url option.
 */
package util

import android.app.Activity
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity

/** Opens a page in the app's browser; an empty link opens nothing. */
object LinkOpener {
    fun open(activity: Activity, url: String) {
        if (url.isNotEmpty()) BrowserActivity.launchWithOptions(activity, url = url)
    }
}
