/*
 * Tracks one bus by polling the API on a Timer thread. Each poll stores the new BusPrediction,
 * turns its difference from the previous one into TrackerActions, sends them to the observers, and
 * only then schedules the next one-shot poll, so polls never overlap. stop cancels the timer; a
 * poll running at that moment finds no timer and schedules nothing more.
 */
package tracking

import android.os.Handler
import java.util.Observable
import java.util.Timer
import java.util.TimerTask
import services.AppServices

/** Where a bus is: its route, direction and last stop, its position and heading (degrees). */
data class BusPrediction(
    val busId: String,
    val routeId: Int,
    val directionId: Int,
    val stopId: Int,
    val lat: Double,
    val lon: Double,
    val bearing: Float
) {
    val latitude: Double get() = lat
    val longitude: Double get() = lon
}

/**
 * Polls the app's API server for one bus every [POLL_SECONDS] (3 s after a failed poll) and tells
 * its observers, through the handler attached before [start], what changed as [TrackerAction]s:
 * the first poll reports the bus entering or not running, later ones each change, then UPDATED.
 */
class BusTracker(val alias: String, val busId: String) : Observable() {
    private var handler: Handler? = null
    private var timer: Timer? = null
    /**
     * Lets actions recognise the first poll, which reports a missing bus even though there was no
     * earlier prediction.
     */
    private var polled = false

    @Volatile
    var prediction: BusPrediction? = null
        private set

    fun attachHandler(handler: Handler) {
        this.handler = handler
    }

    @Synchronized
    fun start() {
        if (timer == null) {
            timer = Timer().also { it.schedule(PollTask(), 0) }
        }
    }

    @Synchronized
    fun stop() {
        timer?.cancel()
        timer = null
    }

    private inner class PollTask : TimerTask() {
        override fun run() {
            val next = try {
                val response = AppServices.getInstance().getApi().bus(busId).execute()
                // A 404 means the bus is not running (a null prediction). Any other response
                // without a body throws, so, like a network error, it keeps the old prediction,
                // notifies nobody and retries after FAILED_POLL_SECONDS.
                if (response.code() == 404) null else response.body() ?: throw IllegalStateException("HTTP ${response.code()}")
            } catch (e: Exception) {
                schedule(FAILED_POLL_SECONDS)
                return
            }
            val old = prediction
            prediction = next
            actions(old, next).forEach { notify(it) }
            schedule(POLL_SECONDS)
        }
    }

    /** What changed from the last poll's [old] to this one's [new], UPDATED last. */
    internal fun actions(old: BusPrediction?, new: BusPrediction?): List<TrackerAction> {
        val first = !polled
        polled = true
        // A null first poll gives BUS_EXIT then UPDATED, and null again gives only UPDATED. Null
        // followed by a prediction gives BUS_ENTER, BUS_CHANGED, UPDATED. A route change from 5 to
        // 7 gives BUS_EXIT, BUS_ENTER, BUS_CHANGED, UPDATED. The same route at a new stop gives
        // BUS_CHANGED, UPDATED.
        val changes = when {
            new == null -> if (old != null || first) listOf(TrackerAction.BUS_EXIT) else emptyList()
            old == null -> listOf(TrackerAction.BUS_ENTER, TrackerAction.BUS_CHANGED)
            old.routeId != new.routeId -> listOf(TrackerAction.BUS_EXIT, TrackerAction.BUS_ENTER, TrackerAction.BUS_CHANGED)
            old.directionId != new.directionId || old.stopId != new.stopId -> listOf(TrackerAction.BUS_CHANGED)
            else -> emptyList()
        }
        return changes + TrackerAction.UPDATED
    }

    @Synchronized
    private fun schedule(seconds: Long) {
        timer?.schedule(PollTask(), seconds * 1000)
    }

    private fun notify(action: TrackerAction) {
        val send = Runnable {
            // setChanged must come before notifyObservers, or Observable notifies nobody.
            setChanged()
            notifyObservers(action)
        }
        // Without a handler, observers run on the timer's thread.
        handler?.post(send) ?: send.run()
    }

    companion object {
        const val POLL_SECONDS = 10L
        const val FAILED_POLL_SECONDS = 3L
    }
}
