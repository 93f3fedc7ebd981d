/*
 * A DialogFragment that rebuilds its content entirely from its arguments bundle, so the dialog
 * comes back whole after recreation. newInstance writes the route, questions, report, stop,
 * request key and favourite flag, and onCreateDialog reads them back into a list dialog. Picking
 * an answer calls the host activity, and the positive button returns the route key and stop to
 * whoever listens on the request key.
 */
package com.quatador.mobile.client.android.abu.bus.route

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import busdata.BusStopInfo
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.model.RouteReportQuestion
import com.quatador.mobile.client.android.abu.bus.model.RouteReportResponse
import com.quatador.mobile.client.android.abu.bus.ui.stop.StopRecyclerView

/**
 * A route's problem report: each question's answers as a list, the one picked rated through the
 * host screen's [StopRecyclerView.OnStopListener.onStopClicked] for the selected stop; and the
 * route's favourite button, which sets the route key as the fragment result under the request key.
 */
class RouteReportDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // getInt gives 0 when the key is missing.
        val routeKey = args.getInt(ARG_ROUTE_KEY)
        @Suppress("DEPRECATION")
        val questions = args.getParcelableArrayList<RouteReportQuestion.RouteReportQuestionData>(ARG_QUESTIONS).orEmpty()
        @Suppress("DEPRECATION")
        val report = args.getParcelable<RouteReportResponse>(ARG_REPORT)
        @Suppress("DEPRECATION")
        val stop = args.getParcelable<BusStopInfo>(ARG_STOP)
        // One row per answer of each question, with the question it answers.
        val answers = questions.flatMap { question ->
            question.options.orEmpty().map { option -> question to option }
        }
        // The dialog's title is the route name; a missing name leaves the dialog with no title.
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString(ARG_ROUTE_NAME))
            .setItems(answers.map { (question, option) -> "${question.title}: ${option.title.orEmpty()}" }.toTypedArray()) { _, which ->
                val (question, option) = answers[which]
                val questionId = question.questionId
                val rating = option.ratingValue
                // The report's path is used when there is one; otherwise the stop's own path is
                // used.
                val pathId = report?.pathId ?: stop?.getPathId()
                // If any part is missing the pick is dropped with no message, and the dialog still
                // closes after the tap.
                if (questionId != null && rating != null && pathId != null && stop != null) {
                    (activity as? StopRecyclerView.OnStopListener)?.onStopClicked(questionId, rating, pathId, stop.stopId())
                }
            }
            .setPositiveButton(if (args.getBoolean(ARG_FAVORITE)) R.string.menu_favorite_remove else R.string.menu_favorite_add) { _, _ ->
                setFragmentResult(args.getString(ARG_REQUEST_KEY)!!, Bundle().apply { putInt("routeKey", routeKey); putParcelable("stop", stop) })
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        private const val ARG_ROUTE_KEY = "arg_route_key"
        private const val ARG_ROUTE_NAME = "arg_route_name"
        private const val ARG_QUESTIONS = "arg_questions"
        private const val ARG_REPORT = "arg_report"
        private const val ARG_STOP = "arg_stop"
        private const val ARG_REQUEST_KEY = "arg_request_key"
        private const val ARG_FAVORITE = "arg_favorite"

        fun newInstance(
            routeKey: Int,
            routeName: String,
            questions: List<RouteReportQuestion.RouteReportQuestionData>,
            report: RouteReportResponse?,
            stop: BusStopInfo?,
            requestKey: String,
            isFavorite: Boolean
        ) = RouteReportDialog().apply {
            arguments = Bundle().apply {
                putInt(ARG_ROUTE_KEY, routeKey)
                putString(ARG_ROUTE_NAME, routeName)
                // Copied into an ArrayList, since that is the only list type Bundle stores for
                // parcelables.
                putParcelableArrayList(ARG_QUESTIONS, ArrayList(questions))
                putParcelable(ARG_REPORT, report)
                putParcelable(ARG_STOP, stop)
                putString(ARG_REQUEST_KEY, requestKey)
                putBoolean(ARG_FAVORITE, isFavorite)
            }
        }
    }
}
