/*
 * Asks the user to confirm adding the routes of a list of stop ids to the favourites. It reports
 * the answer to the parent fragment manager under a request key the caller chooses. Callers build
 * it with newInstance and read the result bundle with isSuccess, getError and isCancelled. A yes
 * writes to the database inside the click handler; a no writes nothing and sends only the
 * cancelled flag.
 */
package com.quatador.mobile.client.android.abu.bus.passby

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.quatador.mobile.client.android.abu.bus.R
import data.Stop
import database.BusDatabaseHelper
import util.RESULT_CANCELLED

/**
 * Asks whether to add the routes of all stops at a place to the favourites; yes adds them and sets
 * the result (success, or the error), no sets a cancelled result, under the request key given.
 */
class AddAllStopsDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // Missing arguments become an empty list and an empty key, so the message counts zero
        // stops instead of failing.
        val stopIds = args.getStringArrayList(ARG_STOP_IDS).orEmpty()
        val requestKey = args.getString(ARG_REQUEST_KEY).orEmpty()
        return AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.passby_add_all, stopIds.size, args.getString(ARG_NAME)))
            .setPositiveButton(R.string.passby_add_all_yes) { _, _ ->
                val result = runCatching {
                    // The database is closed by use even if a write throws. Stops that share a
                    // route key are merged by distinct, so three stops on two routes make two
                    // writes.
                    BusDatabaseHelper.openDatabase(requireContext()).use { db ->
                        stopIds.map { Stop.routeKeyOf(it) }.distinct().forEach { BusDatabaseHelper.setFavoriteRoute(db, it, true) }
                    }
                }
                // Any exception is caught by runCatching and sent as the error. A success bundle
                // carries success true and a null error.
                parentFragmentManager.setFragmentResult(
                    requestKey,
                    bundleOf(KEY_SUCCESS to result.isSuccess, KEY_ERROR to result.exceptionOrNull()),
                )
            }
            .setNegativeButton(R.string.passby_add_all_no) { _, _ ->
                parentFragmentManager.setFragmentResult(requestKey, bundleOf(RESULT_CANCELLED to true))
            }
            .create()
    }

    companion object {
        private const val ARG_STOP_IDS = "stop_ids"
        private const val ARG_NAME = "name"
        private const val ARG_REQUEST_KEY = "request_key"
        private const val KEY_SUCCESS = "success"
        private const val KEY_ERROR = "error"

        /**
         * stopIds must be an ArrayList, because the bundle stores it as a string array list.
         */
        fun newInstance(stopIds: ArrayList<String>, name: String, requestKey: String) = AddAllStopsDialog().apply {
            arguments = bundleOf(ARG_STOP_IDS to stopIds, ARG_NAME to name, ARG_REQUEST_KEY to requestKey)
        }

        /** Whether the routes were added; null for a result of another kind. */
        fun isSuccess(bundle: Bundle): Boolean? = if (bundle.containsKey(KEY_SUCCESS)) bundle.getBoolean(KEY_SUCCESS) else null

        /**
         * Returns null for a success or a cancelled bundle, which hold no throwable.
         */
        fun getError(bundle: Bundle): Throwable? = bundle.getSerializable(KEY_ERROR) as? Throwable

        /**
         * Reads false when the key is absent, so success and error bundles count as not cancelled.
         */
        fun isCancelled(bundle: Bundle): Boolean = bundle.getBoolean(RESULT_CANCELLED)
    }
}
