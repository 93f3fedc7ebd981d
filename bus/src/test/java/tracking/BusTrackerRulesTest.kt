/*
 * Checks BusTracker.actions(previous, current) for a tracker holding one bus id. Changes are
 * reported in a fixed order, exit before enter before changed, with UPDATED last. A stop change on
 * the same route adds only BUS_CHANGED, while a route change also adds BUS_EXIT and BUS_ENTER. A
 * bus absent from both sides gets BUS_EXIT only on the first call, so the tracker keeps state
 * between calls.
 */
package tracking

import org.junit.Assert.assertEquals
import org.junit.Test
import tracking.TrackerAction.BUS_CHANGED
import tracking.TrackerAction.BUS_ENTER
import tracking.TrackerAction.BUS_EXIT
import tracking.TrackerAction.UPDATED

class BusTrackerRulesTest {

    /**
     * Every prediction carries the tracked bus id and the same other values; only the route and
     * stop vary.
     */
    private fun at(routeId: Int, stopId: Int) = BusPrediction("1001-0001", routeId, 0, stopId, 25.0, 121.5, 90f)

    @Test
    fun anUnknownBusIsReportedNotRunningOnceThenOnlyUpdated() {
        val tracker = BusTracker("Mine", "9999-9999")
        assertEquals(listOf(BUS_EXIT, UPDATED), tracker.actions(null, null))
        assertEquals(listOf(UPDATED), tracker.actions(null, null))
    }

    @Test
    fun eachChangeOfTheBusIsReportedBeforeTheUpdate() {
        val tracker = BusTracker("Mine", "1001-0001")
        assertEquals(listOf(BUS_ENTER, BUS_CHANGED, UPDATED), tracker.actions(null, at(1001, 100101)))
        assertEquals(listOf(UPDATED), tracker.actions(at(1001, 100101), at(1001, 100101)))
        assertEquals(listOf(BUS_CHANGED, UPDATED), tracker.actions(at(1001, 100101), at(1001, 100102)))
        assertEquals(listOf(BUS_EXIT, BUS_ENTER, BUS_CHANGED, UPDATED), tracker.actions(at(1001, 100102), at(1002, 100201)))
        assertEquals(listOf(BUS_EXIT, UPDATED), tracker.actions(at(1002, 100201), null))
    }
}
