/*
 * Binds routes, each paired with its favourite flag, into RecyclerView rows with a name, a
 * description and a star. submit replaces the whole list. Row taps and star taps hand the bound
 * item to the two callbacks given at construction. The nested interface is what a hosting screen
 * implements for tracking and route actions.
 */
package searchlist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quatador.mobile.client.android.abu.bus.R
import favoritedata.FavoriteRoute

/** A list of routes: name and description, and a star that shows and toggles the favourite. */
class RouteSearchAdapter(
    private val onRouteClick: (FavoriteRoute) -> Unit,
    private val onFavoriteClick: (FavoriteRoute) -> Unit
) : RecyclerView.Adapter<RouteSearchAdapter.RouteViewHolder>() {

    /** What the search result list tells its screen. */
    interface RouteSearchListener {
        fun trackSuggestionSelected()
        fun trackHistoryRouteSelected()
        fun trackSearchDelete()
        fun trackCitySelect(type: String)
        fun showRouteActions(favoriteRoute: FavoriteRoute, needOperate: Boolean)
    }

    private var routes: List<FavoriteRoute> = emptyList()

    fun submit(routes: List<FavoriteRoute>) {
        this.routes = routes
        // Every row is redrawn, since no per-item diff is made.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = routes.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RouteViewHolder =
        RouteViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_route, parent, false))

    override fun onBindViewHolder(holder: RouteViewHolder, position: Int) {
        val item = routes[position]
        holder.name.text = item.route.routeName
        holder.description.text = item.route.description
        // An empty description takes no space. Rows are recycled, so visibility is set both ways
        // on each bind.
        holder.description.visibility = if (item.route.description.isEmpty()) View.GONE else View.VISIBLE
        holder.favorite.setImageResource(if (item.isFavorite) R.drawable.ic_favorite_24px else R.drawable.ic_favorite_border_24px)
        // Listeners are set again on every bind so a recycled view acts for its current item.
        holder.itemView.setOnClickListener { onRouteClick(item) }
        holder.favorite.setOnClickListener { onFavoriteClick(item) }
    }

    class RouteViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.route_name)
        val description: TextView = view.findViewById(R.id.route_description)
        val favorite: ImageView = view.findViewById(R.id.route_favorite)
    }
}
