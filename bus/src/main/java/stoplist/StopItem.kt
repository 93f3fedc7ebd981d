/*
 * Wraps a route stop's immutable data (StopData, with its StopTrackers) in StopItem, which adds
 * the row's mutable view flags; setting a flag only stores it, so the caller must redraw the row
 * itself.
 */
package stoplist

import estimation.Estimate
import model.BusStopInfo

/** A bus on its way, by id. */
data class StopTracker(val id: String)

/** A stop of a route with the buses coming to it and when the next one is due; null when unknown. */
data class StopData(val stop: BusStopInfo, val trackers: List<StopTracker>, val estimate: Estimate? = null)

/** A row of the stop list: its stop, and whether it is selected, expanded or the user's nearest. */
class StopItem(val data: StopData, private var nearby: Boolean = false) {
    /**
     * Both flags start false on each new StopItem, so rows rebuilt from fresh items lose them
     * until they are set again.
     */
    private var selected = false
    private var expanded = false

    fun setSelected(selected: Boolean) {
        this.selected = selected
    }

    fun isSelected(): Boolean = selected

    fun isExpanded(): Boolean = expanded

    fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
    }

    fun isNearby(): Boolean = nearby

    fun setNearby(nearby: Boolean) {
        this.nearby = nearby
    }
}
