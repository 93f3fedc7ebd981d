package tracking

/** What a [BusTracker] tells its observers after a poll. */
enum class TrackerAction {
    /** A poll ended; the prediction is the bus's position now, or null. */
    UPDATED,

    /** The bus runs (again), or runs on another route. */
    BUS_ENTER,

    /** The bus reached another stop or direction. */
    BUS_CHANGED,

    /** The bus is not running (any more). */
    BUS_EXIT
}
