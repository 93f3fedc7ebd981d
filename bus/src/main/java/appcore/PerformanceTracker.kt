/*
 * Measures the time between the start and stop calls of each trace on the monotonic
 * elapsed-realtime clock, then logs the difference.
 */
package appcore

import android.os.SystemClock
import logging.AppLogger

/** Times how long parts of the screens take, from start to stop, and logs each duration. */
object PerformanceTracker {

    enum class Trace(val traceName: String) {
        ROUTE_PAGER_DISPLAY("route_pager_display")
    }

    /**
     * Holds one start per trace. A second start overwrites the first: starts at 100 and 400 ms,
     * then a stop at 500 ms, log 100 ms.
     */
    private val started = HashMap<Trace, Long>()

    fun start(trace: Trace) {
        started[trace] = SystemClock.elapsedRealtime()
    }

    /** Ends [trace]; a trace that was not started, or was already stopped, logs nothing. */
    fun stop(trace: Trace) {
        val start = started.remove(trace) ?: return
        AppLogger.log("trace ${trace.traceName}: ${SystemClock.elapsedRealtime() - start} ms")
    }
}
