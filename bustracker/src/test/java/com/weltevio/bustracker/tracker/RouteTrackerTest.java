/*
 * Runs RouteTracker and StopUpdater against a TransitServer that answers from this instance's
 * BusData through EstimateHandlers. start() launches a fresh server per test and publishes its
 * address as bustracker.server; stop() stops the last tracker and the server. poll() restarts the
 * tracker and idles the main looper until it reports UPDATED or FAILED. The observer attached in
 * tracker() collects every event except TICK. Expected times come from BusData.secondsToArrival at
 * the current time, compared through assertNear's tolerance.
 */
package com.weltevio.bustracker.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.weltevio.bustracker.models.ArrivalInfo;
import com.weltevio.bustracker.models.ArrivalStatus;
import com.weltevio.bustracker.models.Stop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import transit.server.BusData;
import transit.server.EstimateHandlers;
import transit.server.TransitServer;

/**
 * Route change tracking: RouteTracker against the estimates stand-in, on a copy of its data that
 * the test changes as the bus company would (a stop taken off a path).
 */
@RunWith(RobolectricTestRunner.class)
public class RouteTrackerTest {
    /**
     * The server answers from this same object, so editing one of its paths changes the next
     * answer.
     */
    private final BusData data = BusData.load();
    private final TransitServer server = new TransitServer();
    /**
     * Filled by the observer on the main looper and cleared at each poll.
     */
    private final List<RouteEvent> events = new ArrayList<>();
    /**
     * Kept in a field so stop() can stop the last tracker built even when a test fails midway.
     */
    private RouteTracker tracker;

    @Before
    public void start() throws Exception {
        EstimateHandlers.register(server, data);
        // start() gives the server's base address, which the app code reads from this property.
        System.setProperty("bustracker.server", server.start());
    }

    @After
    public void stop() {
        if (tracker != null) {
            tracker.stop();
        }
        // Cleared so the address does not leak into tests of other classes.
        System.clearProperty("bustracker.server");
        server.stop();
    }

    @Test
    public void stopsGetEstimatesAndARouteChangeGivesNoDataAndNewHash() throws Exception {
        BusData.Route route = data.route(1001);
        RouteTracker tracker = tracker(1001);
        ArrivalInfo first = tracker.getOrAddStop(stop(1001, 100101));
        ArrivalInfo third = tracker.getOrAddStop(stop(1001, 100103));

        poll(tracker);
        long now = System.currentTimeMillis() / 1000;
        // The third stop is looked up as timetable index 2 of the route.
        assertNear(BusData.secondsToArrival(route, 2, now), third.remainingSeconds);
        assertTrue(String.valueOf(third.status), third.status == ArrivalStatus.Arrived || third.status == ArrivalStatus.Arriving
                || third.status == ArrivalStatus.OnTheWay);
        // A first answer is taken as the baseline, so neither change event fires.
        assertFalse(events.contains(RouteEvent.STOP_CHANGED) || events.contains(RouteEvent.HASH_CHANGED));

        // The same answer again changes nothing.
        poll(tracker);
        assertFalse(events.contains(RouteEvent.STOP_CHANGED) || events.contains(RouteEvent.HASH_CHANGED));

        // Taking index 2 off path 0 drops the third stop from the next answer. The tracker then
        // reports STOP_CHANGED and HASH_CHANGED, marks that stop NoData and still times the first
        // one at index 0.
        route.path(0).stops.remove(2);
        poll(tracker);
        assertTrue(events.contains(RouteEvent.STOP_CHANGED));
        assertTrue(events.contains(RouteEvent.HASH_CHANGED));
        assertEquals(ArrivalStatus.NoData, third.status);
        assertNear(BusData.secondsToArrival(route, 0, System.currentTimeMillis() / 1000), first.remainingSeconds);
    }

    @Test
    public void aRouteTheServerDoesNotKnowFailsAndKeepsLoading() throws Exception {
        // The server knows no route 9999: the poll ends in FAILED without UPDATED and the stop
        // stays Loading.
        RouteTracker tracker = tracker(9999);
        ArrivalInfo info = tracker.getOrAddStop(stop(9999, 999901));
        poll(tracker);
        assertTrue(events.contains(RouteEvent.FAILED));
        assertFalse(events.contains(RouteEvent.UPDATED));
        assertEquals(ArrivalStatus.Loading, info.status);
    }

    @Test
    public void stopUpdaterUpdatesItsStopAndStaysQuietForAnUnknownRoute() {
        List<Object> states = new ArrayList<>();
        StopUpdater updater = new StopUpdater(stop(1002, 100202));
        updater.addObserver((o, state) -> states.add(state));
        // update(false) fetches on the calling thread: the states are asserted straight away, with
        // no looper idling.
        updater.update(false);
        assertEquals(Arrays.asList(ArrivalStatus.UpdateData), states);
        assertNear(BusData.secondsToArrival(data.route(1002), 1, System.currentTimeMillis() / 1000),
                updater.getStopModel().remainingSeconds);

        states.clear();
        StopUpdater unknown = new StopUpdater(stop(9999, 999901));
        unknown.addObserver((o, state) -> states.add(state));
        unknown.update(false);
        assertTrue(states.isEmpty());
        // -1 remaining seconds is what an unanswered stop keeps.
        assertEquals(-1, unknown.getStopModel().remainingSeconds);
    }

    private RouteTracker tracker(int routeKey) {
        // A Handler on the main looper means events reach the observer only when the test idles
        // that looper.
        tracker = new RouteTracker(new Handler(Looper.getMainLooper()), routeKey);
        tracker.addObserver((o, event) -> {
            if (event != RouteEvent.TICK) {
                events.add((RouteEvent) event);
            }
        });
        return tracker;
    }

    /** One poll: (re)starts the tracker and waits for its answer. */
    private void poll(RouteTracker tracker) throws InterruptedException {
        // Stopping first makes every poll a fresh fetch, and clearing events leaves only this
        // poll's events to check.
        tracker.stop();
        events.clear();
        tracker.start();
        // Waits at most 100 × 50 ms = 5 s. On timeout the loop just ends, and the asserts that
        // follow report it.
        for (int i = 0; i < 100 && !events.contains(RouteEvent.UPDATED) && !events.contains(RouteEvent.FAILED); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Within a few seconds of the timetable's answer, on its HEADWAY cycle. */
    public static void assertNear(int expected, int actual) {
        // Passes when expected − actual lies in −3..3 modulo HEADWAY. Expected 120 with actual 118
        // gives floorMod(5) = 5 ≤ 6 and passes; actual 124 gives floorMod(−1) = HEADWAY − 1, which
        // fails. An actual a whole headway off gives 3 and passes, so the next bus's time counts
        // too.
        assertTrue(expected + " vs " + actual, Math.floorMod(expected - actual + 3, BusData.HEADWAY) <= 6);
    }

    private static Stop stop(int route, int id) {
        // Only the route key and the stop id vary; the other arguments are fixed values.
        return Stop.create("", route, "r", 0, "d", id, "s", 0, 0, 0);
    }
}
