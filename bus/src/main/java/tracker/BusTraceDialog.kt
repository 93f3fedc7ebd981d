/*
 * A single-choice AlertDialog listing stop names, built only from the arguments that newInstance
 * sets; both !! reads fail if the dialog is created any other way. The request key taken from the
 * arguments lets the caller choose which setFragmentResult listener hears the answer.
 */
package tracker

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult

/**
 * Picks the stop of a route at which to track its buses. Saving or cancelling is set as the
 * fragment result under the request key: [KEY_POSITIVE] true with the stop's index under
 * [KEY_SELECTED_INDEX], or false.
 */
class BusTraceDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val requestKey = args.getString(ARG_REQUEST_KEY)!!
        // newInstance stores no index, so getInt's default of 0 preselects the first stop.
        var selected = args.getInt(KEY_SELECTED_INDEX)
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString(ARG_ROUTE_NAME))
            .setSingleChoiceItems(args.getStringArrayList(ARG_STOP_NAMES)!!.toTypedArray(), selected) { _, which ->
                selected = which
                // The pick is also written into the arguments, which are saved with the fragment,
                // so a recreated dialog shows the same pick again.
                args.putInt(KEY_SELECTED_INDEX, which)
            }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                setFragmentResult(requestKey, Bundle().apply {
                    // Only OK carries an index. Cancel sends false alone, and dismissing by back
                    // or an outside tap sends no result.
                    putBoolean(KEY_POSITIVE, true)
                    putInt(KEY_SELECTED_INDEX, selected)
                })
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                setFragmentResult(requestKey, Bundle().apply { putBoolean(KEY_POSITIVE, false) })
            }
            .create()
    }

    companion object {
        /**
         * Reuses ConfirmDialog's key, so one listener reads the outcome of either dialog the same
         * way.
         */
        const val KEY_POSITIVE = dialogs.ConfirmDialog.KEY_POSITIVE
        const val KEY_SELECTED_INDEX = "bundle_key_selected_index"
        private const val ARG_ROUTE_NAME = "arg_route_name"
        private const val ARG_STOP_NAMES = "arg_stop_names"
        private const val ARG_REQUEST_KEY = "arg_request_key"

        fun newInstance(routeName: String, stopNames: List<String>, requestKey: String) = BusTraceDialog().apply {
            arguments = Bundle().apply {
                putString(ARG_ROUTE_NAME, routeName)
                putStringArrayList(ARG_STOP_NAMES, ArrayList(stopNames))
                putString(ARG_REQUEST_KEY, requestKey)
            }
        }
    }
}
