/*
 * Models tracked buses. TrackerModel keeps its fields private behind accessors so that routeId()
 * can hide the route while the bus is offline, and at() repositions a model by making a copy.
 * TrackerList wraps the server's possibly null list, and TrackerRequest a bus id with its alias.
 */
package tracker

/**
 * A bus the user tracks, by its id (plate) and the name the user gave it, with where the server
 * has it now: its route, direction and last stop while [online]; [position] is its place in the
 * list.
 */
data class TrackerModel(
    private val busId: String,
    private val alias: String,
    val online: Boolean = false,
    private val routeId: Int = 0,
    val routeName: String? = null,
    val directionId: Int = 0,
    val directionName: String? = null,
    private val stopId: Int = 0,
    val stopName: String? = null,
    private val position: Int = 0
) {
    fun busId(): String = busId

    fun alias(): String = alias

    fun position(): Int = position

    /** The route's id, or -1 while the bus is not running. */
    fun routeId(): Int = if (online) routeId else -1

    /**
     * Unlike routeId(), the stop id and direction are returned even while the bus is offline.
     */
    fun stopId(): Int = stopId

    fun direction(): Int = directionId

    /**
     * position takes part in equals, so the same bus at two indices compares unequal.
     */
    fun at(position: Int): TrackerModel = copy(position = position)
}

/** The server's list of tracked buses. */
data class TrackerList(val trackers: List<TrackerModel>?)

/** A bus to track, or a new name for one. */
data class TrackerRequest(val busId: String, val alias: String)
