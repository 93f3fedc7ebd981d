/*
 * Runs the route features through their screens against the ServerRule server and compares what is
 * shown with values computed from BusData. A search is typed on the on-screen keyboard, starred
 * and opened. A route screen gets a simulated location, and both of its direction pages are
 * checked stop by stop against timetable arrival times. The bus screen and the route map screen
 * draw onto a RecordingMap, whose recorded markers, polylines and camera are compared with the
 * timetable's stops. Background loads are awaited with waitFor, which idles the main looper
 * between polls.
 */
package com.weltevio.bustracker.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.weltevio.bustracker.R;
import com.weltevio.bustracker.ServerRule;
import com.weltevio.bustracker.activities.BusActivity;
import com.weltevio.bustracker.activities.RouteActivity;
import com.weltevio.bustracker.activities.RouteMapActivity;
import com.weltevio.bustracker.activities.SearchActivity;
import com.weltevio.bustracker.activities.base.DashboardActivity;
import com.weltevio.bustracker.models.ArrivalInfo;
import com.weltevio.bustracker.models.ArrivalStatus;
import com.weltevio.bustracker.widgets.StopListView;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import transit.maps.RecordingMap;
import transit.server.BusData;

/** The route jobs as a user runs them: search, a route's stops with estimates, a bus, the route map. */
@RunWith(RobolectricTestRunner.class)
public class RouteJobsTest {
    /**
     * A JUnit rule, so every test method gets its own server.
     */
    @Rule
    public final ServerRule server = new ServerRule();

    /**
     * route307 is the timetable entry with key 1001, the key the screens are opened with.
     */
    private final BusData data = BusData.load();
    private final BusData.Route route307 = data.route(1001);

    @Test
    public void searchListsTheTypedRouteKeepsItAndOpensIt() {
        // The search screen is reached as a user would reach it, by capturing the intent the
        // dashboard's search button starts.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.findViewById(R.id.button_search).performClick();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();
        ListView list = search.findViewById(R.id.list_view);
        // DEL on an empty query searches the empty category: nothing is listed.
        for (String key : new String[] {"DEL", "3", "0", "7"}) {
            // Each key is found by its label anywhere under keyboard_view0 and clicked, which
            // builds the query 307.
            find(search.findViewById(R.id.keyboard_view0), key, View.class).performClick();
        }
        assertEquals(View.VISIBLE, list.getVisibility());
        // Only one route matches, and its row shows the description BusData holds for it.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("307", text(row, R.id.text_name));
        assertEquals(route307.description, text(row, R.id.text_description));

        // The star keeps the route in the history, which the next search opens with.
        ((CheckBox) row.findViewById(R.id.checkbox_favorite)).setChecked(true);
        // A new search screen started with no intent shows the history list at once, with the
        // starred route at the top.
        SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ListView history = again.findViewById(R.id.list_view);
        assertEquals(View.VISIBLE, history.getVisibility());
        assertEquals("307", text(history.getAdapter().getView(0, null, history), R.id.text_name));

        // Clicking the result opens RouteActivity with the route key 1001 as an int extra.
        list.performItemClick(row, 0, 0);
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(RouteActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1001, opened.getIntExtra("routeKey", -1));
    }

    @Test
    public void routeShowsEachDirectionsStopsWithTheServersEstimates() throws Exception {
        // The device stands at 臺北車站, a stop of both directions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The network provider is enabled and the location is set on the shadow manager before the
        // activity starts, so the screen's first location request already has an answer.
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(25.0467);
        here.setLongitude(121.5172);
        shadowOf(locations).simulateLocation(here);
        Intent intent = new Intent().putExtra("routeKey", 1001).putExtra("routeName", "307");
        RouteActivity activity = Robolectric.buildActivity(RouteActivity.class, intent).setup().get();
        // Waits until both direction pages exist and the second page's first item has been
        // received from the server, then returns the pages.
        List<StopListView> pages = waitFor(() -> {
            List<StopListView> found = new ArrayList<>();
            collect(activity.getWindow().getDecorView(), StopListView.class, found);
            return found.size() == 2 && ((ArrivalInfo) found.get(1).getAdapter().getItem(0)).received ? found : null;
        });
        // A poll answered too late would turn every stop into a server timeout right after.
        Thread.sleep(300);
        // Delivers any answers from the extra polls before the estimates are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Seconds, the unit passed to secondsToArrival.
        long now = System.currentTimeMillis() / 1000;
        for (StopListView page : pages) {
            ArrivalInfo first = (ArrivalInfo) page.getAdapter().getItem(0);
            // Each page's path is looked up from its first stop's sub, so the pages may come in
            // either order.
            BusData.Path path = route307.path(first.getStop().sub);
            assertEquals(path.stops.size(), page.getAdapter().getCount());
            for (int i = 0; i < path.stops.size(); i++) {
                ArrivalInfo estimate = (ArrivalInfo) page.getAdapter().getItem(i);
                assertEquals(path.stops.get(i).name, estimate.getStop().stopName);
                // Expected seconds for stop i at the current time, taken from the timetable.
                int expected = BusData.secondsToArrival(route307, i, now);
                int off = Math.abs(expected - estimate.remainingSeconds);
                // The difference wraps around the headway, so an estimate that counts to the
                // neighbouring bus still passes; if HEADWAY were 600, being 598 seconds off would
                // count as 2. Three seconds allows for time passing between the server's answer
                // and this check.
                assertTrue(estimate.remainingSeconds + " vs " + expected, Math.min(off, BusData.HEADWAY - off) <= 3);
                // Any status other than these three fails the test.
                assertTrue(estimate.status.toString(), EnumSet.of(ArrivalStatus.Arrived, ArrivalStatus.Arriving,
                        ArrivalStatus.OnTheWay).contains(estimate.status));
                View row = page.getAdapter().getView(i, null, page);
                // The row shows the item's text field unchanged.
                assertEquals(estimate.text, text(row, R.id.text_estimate));
            }
        }
        // The nearest stop is marked on each direction's page.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_route_nearby));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.route_toast_nearby_success), ShadowToast.getTextOfLatestToast());
        for (StopListView page : pages) {
            for (int i = 0; i < page.getAdapter().getCount(); i++) {
                TextView name = page.getAdapter().getView(i, null, page).findViewById(R.id.text_stopname);
                // Comparing two booleans fails in both directions: a marked row with another name,
                // and an unmarked 臺北車站 row.
                assertEquals(name.getText().equals("臺北車站"),
                        name.getCurrentTextColor() == ContextCompat.getColor(activity, R.color.app_color_accent));
            }
        }
        // Switching direction: the second tab shows the second path.
        ViewPager pager = activity.findViewById(R.id.view_pager);
        ((android.support.design.widget.TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        // Selecting tab 1 moves the pager to page 1, whose title is the second direction's.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("往板橋", pager.getAdapter().getPageTitle(1));
        // The counter only has to show some text.
        assertTrue(text(activity.getWindow().getDecorView(), R.id.text_counter).length() > 0);
    }

    @Test
    public void busIsShownWhereTheTimetableHasItWithItsPathsStops() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        BusData.Bus bus = null;
        // Looks through every path for a bus the timetable has running now that has not reached
        // its last stop; the last one found is used.
        for (BusData.Path path : route307.paths) {
            for (BusData.Bus running : BusData.buses(route307, path, now)) {
                if (running.stopIndex < path.stops.size() - 1) {
                    bus = running;
                }
            }
        }
        // The bus screen is opened by route alias and plate.
        Intent intent = new Intent().putExtra("alias", "307").putExtra("busId", bus.plate());
        ActivityController<BusActivity> controller = Robolectric.buildActivity(BusActivity.class, intent).create();
        // The recording map is handed over after create and before start and resume, so everything
        // the screen draws is recorded.
        RecordingMap map = new RecordingMap();
        controller.get().onMapReady(map.map);
        controller.start().resume().visible();
        // Waits for two polylines plus at least the bus marker and one stop marker.
        waitFor(() -> map.polylines.size() == 2 && map.markers.size() > 1 ? map : null);

        // Marker 0 is the bus, titled by its plate and within 0.01 degree of the timetable
        // position.
        MarkerOptions marker = map.markers.get(0);
        assertEquals(bus.plate(), marker.getTitle());
        assertEquals(bus.lat, marker.getPosition().latitude, 0.01);
        assertEquals(bus.lon, marker.getPosition().longitude, 0.01);
        // The camera centres on the bus marker.
        assertEquals(marker.getPosition(), map.camera.target);
        // One marker per stop of the bus's path follows the bus marker, in path order.
        assertEquals(1 + bus.path.stops.size(), map.markers.size());
        for (int i = 0; i < bus.path.stops.size(); i++) {
            assertAt(bus.path.stops.get(i), map.markers.get(1 + i).getPosition());
        }
        // The title joins the alias and the path name with " - ".
        assertEquals("307 - " + bus.path.name, text(controller.get().getWindow().getDecorView(), R.id.text_route));
    }

    @Test
    public void routeMapShowsTheFirstPathsStopsAndEveryLine() throws Exception {
        Intent intent = new Intent().putExtra("routeKey", 1001);
        ActivityController<RouteMapActivity> controller = Robolectric.buildActivity(RouteMapActivity.class, intent).setup();
        RecordingMap map = new RecordingMap();
        controller.get().onMapReady(map.map);
        // Waits until both directions are drawn as lines before checking anything.
        waitFor(() -> map.polylines.size() == 2 ? map : null);

        BusData.Path first = route307.paths.get(0);
        // Markers appear only for the first path's stops, each titled with the path name and the
        // stop name on two lines.
        assertEquals(first.stops.size(), map.markers.size());
        for (int i = 0; i < first.stops.size(); i++) {
            assertAt(first.stops.get(i), map.markers.get(i).getPosition());
            assertEquals(first.name + "\n" + first.stops.get(i).name, map.markers.get(i).getTitle());
        }
        // The camera takes in the shown stops.
        assertTrue(map.camera.target.latitude > 25.01 && map.camera.target.latitude < 25.06);
        assertTrue(map.camera.target.longitude > 121.46 && map.camera.target.longitude < 121.58);
        // Each of the two polylines follows its own path's stops, point by point and in order.
        for (int p = 0; p < 2; p++) {
            PolylineOptions line = map.polylines.get(p);
            for (int i = 0; i < line.getPoints().size(); i++) {
                assertAt(route307.paths.get(p).stops.get(i), line.getPoints().get(i));
            }
        }
        // The header shows the first path's name.
        assertEquals(first.name, text(controller.get().getWindow().getDecorView(), R.id.text_view));
    }

    /**
     * A tolerance of 1e-5 degree, about a metre, absorbs rounding in the stored coordinates.
     */
    private static void assertAt(BusData.Stop stop, LatLng position) {
        assertEquals(stop.lat, position.latitude, 1e-5);
        assertEquals(stop.lon, position.longitude, 1e-5);
    }

    /** Runs the main looper until the background loads give a result, for at most twenty seconds. */
    private static <T> T waitFor(Callable<T> result) throws Exception {
        // 200 rounds with 100 ms sleeps give the twenty seconds; the looper is idled before each
        // check so a result posted by a background load is delivered first.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = result.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        // Every poll returned null.
        throw new AssertionError("no result in time");
    }

    /**
     * The id must name a TextView under root, or the cast or the null lookup fails the test.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns the first view of the given type, in depth-first order, whose text equals the label;
     * only TextViews are compared, so with View.class any TextView-based key can match.
     */
    private static <T extends View> T find(View view, String text, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(view, type, found);
        for (T candidate : found) {
            if (candidate instanceof TextView && ((TextView) candidate).getText().toString().equals(text)) {
                return candidate;
            }
        }
        throw new AssertionError("no key " + text);
    }

    /**
     * Pre-order walk: a matching group is added before its children, so find sees the outermost
     * match first.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
