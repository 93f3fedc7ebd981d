/*
 * Binds StopItem rows into Breadcrumbs holders and sends row taps to the ReportManager by adapter
 * position. submit replaces the whole list and redraws every row; findNearest flags exactly one
 * row as nearby, which makes it bold and is what nearbyStop returns. Each StopItem keeps its own
 * selected, nearby and expanded flags, which onBindViewHolder reads. PlaceholderAdapter adds one
 * empty row after the list.
 */
package stoplist

import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import callback.ReportManager
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.ui.stop.Breadcrumbs
import com.quatador.mobile.client.android.abu.bus.ui.stop.BusStopNameLayout
import estimation.Estimate

/**
 * The stops of a route, in order. Rows report clicks to the [ReportManager]: the row, its route
 * button (buses coming) or its expand button.
 */
class StopAdapter(private val reportManager: ReportManager) : RecyclerView.Adapter<Breadcrumbs>() {

    var stops: List<StopItem> = emptyList()
        private set

    /**
     * The first row flagged as nearby, or null when none is.
     */
    val nearbyStop: StopItem? get() = stops.firstOrNull { it.isNearby() }

    /**
     * Stores the list as given and redraws every row.
     */
    fun submit(stops: List<StopItem>) {
        this.stops = stops
        notifyDataSetChanged()
    }

    fun getStop(position: Int): StopItem = stops[position]

    /** The stop nearest to the location, with its position, marked as the nearby one. */
    fun findNearest(location: Location): Pair<Int, StopItem>? {
        // distanceBetween writes its result into this one-slot array, and the same array is reused
        // for every stop.
        val distance = FloatArray(1)
        // Null for an empty list; when two stops are equally near, the first one wins.
        val nearest = stops.withIndex().minByOrNull { (_, item) ->
            Location.distanceBetween(location.latitude, location.longitude, item.data.stop.latitude, item.data.stop.longitude, distance)
            distance[0]
        } ?: return null
        // Compared by identity, so only the chosen row is flagged even if two items are equal.
        stops.forEach { it.setNearby(it === nearest.value) }
        notifyDataSetChanged()
        return nearest.index to nearest.value
    }

    override fun getItemCount(): Int = stops.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Breadcrumbs {
        val holder = Breadcrumbs(LayoutInflater.from(parent.context).inflate(R.layout.item_stop, parent, false))
        // Listeners are attached once per holder and read the position at tap time, so they stay
        // correct after the holder is rebound.
        holder.itemView.setOnClickListener { report(holder, 0) }
        // Long clicks report action 0 and are always consumed, even when the holder has no
        // position.
        holder.itemView.setOnLongClickListener { reportManager.onItemLongClick(holder.bindingAdapterPosition, 0); true }
        holder.itemView.findViewById<View>(R.id.route_button).setOnClickListener { report(holder, R.id.route_button) }
        holder.itemView.findViewById<View>(R.id.expand_button).setOnClickListener { report(holder, R.id.expand_button) }
        return holder
    }

    private fun report(holder: Breadcrumbs, action: Int) {
        // Taps on a holder that is no longer bound (NO_POSITION) are dropped.
        if (holder.bindingAdapterPosition != RecyclerView.NO_POSITION) reportManager.onItemClick(holder.bindingAdapterPosition, action)
    }

    override fun onBindViewHolder(holder: Breadcrumbs, position: Int) {
        val item = stops[position]
        val name = holder.itemView.findViewById<BusStopNameLayout>(R.id.bus_stop_name_layout)
        name.setStopName(item.data.stop.stopName)
        name.bindStop(item.data.stop)
        // The selected stop and the nearby stop are shown in bold.
        name.setTextBold(item.isSelected() || item.isNearby())
        holder.itemView.findViewById<TextView>(R.id.stop_estimate).text = estimateText(holder.itemView.context, item.data.estimate)
        val buses = holder.itemView.findViewById<TextView>(R.id.stop_buses)
        buses.text = item.data.trackers.joinToString(" ") { it.id }
        // Bus ids show only when the row is expanded and has buses.
        buses.visibility = if (item.isExpanded() && item.data.trackers.isNotEmpty()) View.VISIBLE else View.GONE
        // The route button is hidden when no bus is coming.
        holder.itemView.findViewById<View>(R.id.route_button).visibility = if (item.data.trackers.isEmpty()) View.GONE else View.VISIBLE
    }
}

/** "Arriving", "N min", a timetable route's next time, or "" while the estimate is unknown. */
fun estimateText(context: Context, estimate: Estimate?): String = when {
    // A null estimate gives an empty text.
    estimate == null -> ""
    // A negative seconds value shows the estimate's own time text unchanged.
    estimate.seconds < 0 -> estimate.time
    // Under a minute (0 to 59 seconds) shows as arriving; otherwise whole minutes, rounded down,
    // so 125 seconds shows as 2 minutes.
    estimate.seconds < 60 -> context.getString(R.string.estimate_arriving)
    else -> context.getString(R.string.estimate_minutes, estimate.seconds / 60)
}

/** Room at the end of the stop list, so the last stop can scroll above the bars below it. */
class PlaceholderAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Always exactly one row.
     */
    override fun getItemCount(): Int = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_stop_placeholder, parent, false)) {}

    /**
     * Nothing to bind: the row is empty space from its layout.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
}
