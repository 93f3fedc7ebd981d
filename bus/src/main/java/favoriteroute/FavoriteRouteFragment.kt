/*
 * Shows the favourite routes from the local database as a list and lets the user open a route or
 * unfavourite it. Each action is written to the database first and then reported to the host
 * activity through FavoriteListener. reloadFavorites rereads the whole list and shows or hides the
 * empty text. The fragment keeps no list of its own beyond what the adapter holds.
 */
package favoriteroute

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quatador.mobile.client.android.abu.bus.R
import database.BusDatabaseHelper
import favoritedata.FavoriteRoute
import favorites.FavoriteListener
import model.BusRoute
import searchlist.RouteSearchAdapter

/** The favourite routes, oldest first; the host activity is the [FavoriteListener]. */
class FavoriteRouteFragment : Fragment() {

    /**
     * Looked up on each use rather than stored, so calls made while detached from an activity
     * reach no one instead of a stale host.
     */
    private val listener get() = activity as? FavoriteListener
    /**
     * The adapter is built with the fragment, before any view exists. requireContext in
     * onFavoriteClick expects the fragment to be attached when the click arrives.
     */
    private val adapter = RouteSearchAdapter(
        onRouteClick = {
            listener?.trackBookmarkSelected()
            listener?.onFavoriteRouteClicked(it)
        },
        onFavoriteClick = {
            BusDatabaseHelper.openDatabase(requireContext()).use { db -> BusDatabaseHelper.setFavoriteRoute(db, it.route.routeKey, false) }
            listener?.trackUnbookmark()
            listener?.onFavoriteRouteChanged(it.copy(isFavorite = false), CHANGE_REMOVED)
        }
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_route_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<RecyclerView>(R.id.route_list).let {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }
        view.findViewById<TextView>(R.id.route_list_empty).setText(R.string.route_search_favorites_empty)
        reloadFavorites()
    }

    fun reloadFavorites() {
        // Returns early before onViewCreated has run or after the view is destroyed, since there
        // is no list or empty text to update then.
        val view = view ?: return
        // Opens the database for this one read, and use closes it again even if the read throws.
        val routes = BusDatabaseHelper.openDatabase(requireContext()).use { BusDatabaseHelper.getFavoriteRoutes(it) }
        // Every route read here is marked as a favourite, and the adapter gets a fresh list on
        // each reload.
        adapter.submit(routes.map { FavoriteRoute(it, true) })
        view.findViewById<View>(R.id.route_list_empty).visibility = if (routes.isEmpty()) View.VISIBLE else View.GONE
    }

    /** A route was added to or removed from the favourites elsewhere. */
    fun onFavoriteChanged(route: BusRoute, changeType: Int) = reloadFavorites()

    companion object {
        // Passed as changeType to onFavoriteRouteChanged; this fragment sends only CHANGE_REMOVED
        // and ignores the type when it is notified.
        const val CHANGE_ADDED = 1
        const val CHANGE_REMOVED = 2

        fun newInstance(): FavoriteRouteFragment = FavoriteRouteFragment()
    }
}
