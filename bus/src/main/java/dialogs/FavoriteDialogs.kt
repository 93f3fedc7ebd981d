/*
 * Holds two favourites dialogs that write to the bus database on their positive button and report
 * the outcome under their request key through BundleErrors: one renames a stop group and one
 * removes stops from it. Failures are caught and put in the result instead of being thrown, and
 * the group id and other inputs live in the arguments.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import com.quatador.mobile.client.android.abu.bus.R
import common.BundleErrors
import database.BusDatabaseHelper
import model.BusStopInfo

/** Renames a favourite stop group; its result (under the request key) holds the error, if any. */
class RenameDialogArgs : DialogFragment() {

    /**
     * Read from the arguments on each call, so it holds across recreation.
     */
    fun groupId(): Int = requireArguments().getInt(ARG_GROUP_ID)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val input = EditText(requireContext()).apply {
            // With an id, the platform can restore the typed name when the dialog is recreated.
            id = R.id.group_name_input
            setText(args.getString(ARG_NAME))
        }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.favorites_rename_title)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val name = input.text.toString().trim()
                // A blank or space-only name fails the require check, so it becomes the error and
                // no rename runs; a database failure is caught the same way.
                val error = runCatching {
                    require(name.isNotEmpty()) { "empty group name" }
                    BusDatabaseHelper.openDatabase(requireContext()).use { BusDatabaseHelper.renameStopGroup(it, groupId(), name) }
                }.exceptionOrNull()
                // A result is always sent on OK: the error, or null after a successful rename.
                setFragmentResult(args.getString(ARG_REQUEST_KEY)!!, BundleErrors.put(Bundle(), "bundle_rename_group_result", error))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        private const val ARG_REQUEST_KEY = "arg_request_key"
        private const val ARG_NAME = "arg_name"
        private const val ARG_GROUP_ID = "arg_group_id"

        fun newInstance(requestKey: String, name: String, groupId: Int) = RenameDialogArgs().apply {
            arguments = bundleOf(ARG_REQUEST_KEY to requestKey, ARG_NAME to name, ARG_GROUP_ID to groupId)
        }
    }
}

/** Removes stops from a favourite stop group once confirmed; its result holds the error, if any. */
class StopRemoveArgs : DialogFragment() {

    fun groupId(): Int = requireArguments().getInt(ARG_GROUP_ID)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        @Suppress("DEPRECATION")
        val stops = args.getParcelableArrayList<BusStopInfo>(ARG_STOPS).orEmpty()
        return AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.favorites_remove_message, stops.joinToString { it.stopName }))
            .setPositiveButton(R.string.favorites_remove) { _, _ ->
                val error = runCatching {
                    // One database is opened for all the stops; if unsetting one throws, the loop
                    // ends and the stops before it stay unset.
                    BusDatabaseHelper.openDatabase(requireContext()).use { db ->
                        stops.forEach { BusDatabaseHelper.setFavoriteStop(db, groupId(), it, false) }
                    }
                }.exceptionOrNull()
                setFragmentResult(args.getString(ARG_REQUEST_KEY)!!, BundleErrors.put(Bundle(), "bundle_stop_result", error))
                // the screen's groups load again, as after an edit
                if (error == null) setFragmentResult("favorite_edit_fragment", Bundle())
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        private const val ARG_REQUEST_KEY = "arg_request_key"
        private const val ARG_STOPS = "arg_stops"
        private const val ARG_GROUP_ID = "arg_group_id"

        fun newInstance(requestKey: String, stops: List<BusStopInfo>, groupId: Int) = StopRemoveArgs().apply {
            // Copied into an ArrayList so bundleOf stores the stops as a parcelable list, the form
            // onCreateDialog reads.
            arguments = bundleOf(ARG_REQUEST_KEY to requestKey, ARG_STOPS to ArrayList(stops), ARG_GROUP_ID to groupId)
        }
    }
}
