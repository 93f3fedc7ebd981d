/*
 * Shows the app's shared alert dialogs and hands dialog fragments to the package's
 * showDialogSafely and showSafely functions; the show, showDialog and showSafely overloads all end
 * in one of those two, chosen by whether an activity or a fragment manager is given.
 */
package util

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException

/** Dialogs that several screens show. */
object DialogHelper {
    /** Tells that the map could not be made. */
    fun showMapError(activity: AppCompatActivity) {
        AlertDialog.Builder(activity)
            .setMessage(R.string.map_error)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    fun show(activity: AppCompatActivity, dialog: DialogFragment, tag: String) = showDialogSafely(activity, dialog, tag)

    /**
     * Qualified with the package because an unqualified showSafely here would resolve to this
     * object's own member, which calls back into this function and would recurse forever.
     */
    fun show(dialog: DialogFragment, fragmentManager: FragmentManager, tag: String) = util.showSafely(dialog, fragmentManager, tag)

    fun showDialog(activity: AppCompatActivity, dialog: DialogFragment, tag: String) = show(activity, dialog, tag)

    fun showDialog(dialog: DialogFragment, fragmentManager: FragmentManager, tag: String) = show(dialog, fragmentManager, tag)

    fun showSafely(dialog: DialogFragment, fragmentManager: FragmentManager, tag: String) = show(dialog, fragmentManager, tag)

    /** Tells how a save ended: that it is saved, or why it failed. */
    fun show(activity: AppCompatActivity, result: Result<*>) {
        val error = result.exceptionOrNull()
        // A failed result goes to the error dialog; only a success shows the saved message.
        if (error != null) return showError(activity, error)
        AlertDialog.Builder(activity)
            .setMessage(R.string.favorite_route_sort_saved)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** Tells that a request failed: with the server's title and reason when it gave them. */
    fun showError(activity: AppCompatActivity, error: Throwable? = null) {
        // Only a PreferenceException carries server text; any other error, or none, leaves code
        // null, so both title and message fall back to the generic request error.
        val code = (error as? PreferenceException)?.error
        AlertDialog.Builder(activity)
            .setTitle(code?.errorTitleRes ?: R.string.request_error_title)
            .setMessage(code?.errorDescriptionRes ?: R.string.request_error_message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
