/*
 * Shows route search results from the activity-scoped view model. When results arrive, each route
 * is paired with its favourite flag from the bus database. A route tap goes to the activity
 * through the adapter's listener interface. A star tap writes the flipped flag, tells the
 * activity, and asks the view model to refresh, which comes back through the same observer.
 */
package searchresult

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quatador.mobile.client.android.abu.bus.R
import database.BusDatabaseHelper
import favoritedata.FavoriteRoute
import favorites.FavoriteListener
import favoriteroute.FavoriteRouteFragment
import routesearch.RouteSearchViewModel
import routesearch.SearchResultListener
import searchlist.RouteSearchAdapter

/**
 * The routes that the search finds, from the host activity's [RouteSearchViewModel]. A list opened
 * for an empty query is local: picking one of its routes counts as history.
 */
class RouteSearchResultFragment : Fragment() {

    /**
     * Scoped to the activity, so this fragment shares results with the search screen that drives
     * the query.
     */
    private val viewModel by activityViewModels<RouteSearchViewModel>()
    /**
     * Missing arguments count as a non-local list.
     */
    private val isLocal get() = arguments?.getBoolean(ARG_LOCAL) ?: false
    /**
     * Only non-local lists report a suggestion pick, and the local flag is passed on as
     * needOperate. For the star, a route shown as not favourite is stored as favourite and
     * reported as added, with the database opened just for that write. The refresh then redraws
     * the star from the database, not from the copy sent to the activity.
     */
    private val adapter = RouteSearchAdapter(
        onRouteClick = {
            val listener = activity as? RouteSearchAdapter.RouteSearchListener
            if (!isLocal) listener?.trackSuggestionSelected()
            listener?.showRouteActions(it, isLocal)
        },
        onFavoriteClick = {
            val favorite = !it.isFavorite
            BusDatabaseHelper.openDatabase(requireContext()).use { db -> BusDatabaseHelper.setFavoriteRoute(db, it.route.routeKey, favorite) }
            val changeType = if (favorite) FavoriteRouteFragment.CHANGE_ADDED else FavoriteRouteFragment.CHANGE_REMOVED
            (activity as? FavoriteListener)?.onFavoriteRouteChanged(it.copy(isFavorite = favorite), changeType)
            reloadResults()
        }
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_route_list, container, false)

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val list = view.findViewById<RecyclerView>(R.id.route_list)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        // Touching the list puts the keyboard away, so the results are not hidden behind it.
        list.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) (activity as? SearchResultListener)?.closeKeyboard()
            // Returns false so the list still gets the touch and scrolls.
            false
        }
        view.findViewById<TextView>(R.id.route_list_empty).setText(R.string.route_search_results_empty)
        // Runs on the main thread for each new result, doing one database lookup per route.
        viewModel.results().observe(viewLifecycleOwner) { routes ->
            val favorites = BusDatabaseHelper.openDatabase(requireContext()).use { db ->
                routes.map { FavoriteRoute(it, BusDatabaseHelper.isFavoriteRoute(db, it.routeKey)) }
            }
            adapter.submit(favorites)
            // The empty text is tied to the raw results, shown only when the search found no
            // routes.
            view.findViewById<View>(R.id.route_list_empty).visibility = if (routes.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    fun reloadResults() = viewModel.refresh()

    /**
     * A city filter change reruns the search the same way a favourite change does.
     */
    fun onCityFilterChanged() = viewModel.refresh()

    companion object {
        private const val ARG_LOCAL = "arg_local"

        fun newInstance(isLocal: Boolean): RouteSearchResultFragment =
            RouteSearchResultFragment().apply { arguments = Bundle().apply { putBoolean(ARG_LOCAL, isLocal) } }
    }
}
