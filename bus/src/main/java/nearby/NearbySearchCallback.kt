/*
 * Reports a failed nearby place search by logging the exception and showing a short toast. A
 * successful result is ignored here.
 */
package nearby

import android.content.Context
import android.widget.Toast
import com.quatador.mobile.client.android.abu.bus.R
import logging.AppLogger
import search.SearchResults

/** Hears how a place picker's nearby search ended: a failure is logged and told in a toast. */
class NearbySearchCallback(private val context: Context) {
    fun onResult(result: Result<SearchResults>) {
        result.exceptionOrNull()?.let {
            AppLogger.log("nearby places: $it")
            Toast.makeText(context, R.string.place_picker_search_failed, Toast.LENGTH_SHORT).show()
        }
    }
}
