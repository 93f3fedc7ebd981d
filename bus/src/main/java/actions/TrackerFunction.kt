/*
 * Lists the tracked-bus dialog's four choices in display order, each carrying the string resource
 * of its label.
 */
package actions

import androidx.annotation.StringRes
import com.quatador.mobile.client.android.abu.bus.R

/** What can be done with a tracked bus, as its dialog lists them. */
enum class TrackerFunction(@StringRes val label: Int) {
    ShowMap(R.string.tracker_function_show_map),
    GotoRoute(R.string.tracker_function_goto_route),
    Edit(R.string.tracker_function_edit),
    Delete(R.string.tracker_function_delete)
}
