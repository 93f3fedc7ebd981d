/*
 * Shows search result places in a recycler view and reports taps by adapter position; getItem maps
 * a reported position back to its place. submitPlaces swaps the whole list.
 */
package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import res.LayoutIds
import res.ResourceIds
import search.SearchResults

/** The place picker's list of nearby places: name and address; a row tap reports its position. */
class PlacesAdapter(private val listener: OnItemClickListener) : RecyclerView.Adapter<PlacesAdapter.Holder>() {
    interface OnItemClickListener {
        fun onItemClick(i: Int)
    }

    private var items: List<SearchResults.PlaceItem> = emptyList()

    fun submitPlaces(places: List<SearchResults.PlaceItem>) {
        items = places
        // The list is replaced by reference with no diffing, so every row is bound again.
        notifyDataSetChanged()
    }

    fun getItem(i: Int): SearchResults.PlaceItem = items[i]

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(LayoutIds.itemPlace, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val place = items[position].place
        holder.name.text = place.name
        holder.address.text = place.address
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(ResourceIds.placeName)
        val address: TextView = view.findViewById(ResourceIds.placeAddress)

        init {
            // The listener is set once per holder, and the position is read at click time, so a
            // recycled row reports its current position. During a data change it can be
            // NO_POSITION (-1).
            view.setOnClickListener { listener.onItemClick(bindingAdapterPosition) }
        }
    }
}
