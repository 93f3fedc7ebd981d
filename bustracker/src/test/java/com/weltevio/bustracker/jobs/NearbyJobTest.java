/*
 * Robolectric tests that drive the nearby, passby, place picker and stop picker screens end to
 * end, with the ServerRule field applied to each test, and check the text of visible views. Each
 * test starts its screens with Robolectric, feeds in a location, intent or typed text, then polls
 * through waitForTexts, assertLiveEstimates or explicit loops. Every poll round is idle, which
 * runs the main looper, sleeps 100 ms so background work can progress and runs the looper again.
 * find walks the view tree depth first collecting visible TextViews with a given id, and texts
 * turns them into strings in the same order, so expected lists follow layout order.
 */
package com.weltevio.bustracker.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.weltevio.bustracker.R;
import com.weltevio.bustracker.ServerRule;
import com.weltevio.bustracker.activities.NearbyActivity;
import com.weltevio.bustracker.activities.PassbyActivity;
import com.weltevio.bustracker.activities.PlacePickerActivity;
import com.weltevio.bustracker.activities.StopPickerActivity;
import com.weltevio.bustracker.activities.base.DashboardActivity;
import com.weltevio.bustracker.data.PlaceStore;
import com.weltevio.bustracker.data.StopHistory;
import com.weltevio.bustracker.models.Place;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 5-7: nearby stops, the routes passing a stop, and the stop and place pickers. */
@RunWith(RobolectricTestRunner.class)
public class NearbyJobTest {
    /**
     * JUnit applies this rule around every test method in the class.
     */
    @Rule
    public final ServerRule server = new ServerRule();

    /**
     * Used both as an expected stop name and as the name handed to PassbyActivity.
     */
    private static final String TAIPEI_MAIN_STATION = "臺北車站";

    @Test
    public void nearbyListsTheStopsAroundThePositionWithTheirRoutes() throws Exception {
        // Granted before the dashboard starts, so the nearby screen opens with the permission
        // already held.
        LocationManager locationManager = allowLocation();
        DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);
        dashboard.findViewById(R.id.button_nearby).performClick();
        // Robolectric records started activities instead of launching them, so the nearby screen
        // is built from the intent the dashboard click recorded.
        NearbyActivity nearby = Robolectric.buildActivity(NearbyActivity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();

        // Delivered after the screen is set up; the stop list is then polled until two names
        // appear.
        shadowOf(locationManager).simulateLocation(taipeiMainStation());

        List<TextView> stops = waitForTexts(nearby, R.id.text_stopname, 2);
        // Nearest first; each stop name once, with the routes through its stops within 500 m.
        assertEquals(Arrays.asList(TAIPEI_MAIN_STATION, "臺北轉運站"), texts(stops));
        // Route names are collected over the whole window, one joined string per stop, in stop
        // order.
        assertEquals(Arrays.asList("307, 忠孝幹線, 212夜, 南軟通勤專車", "1610"),
                texts(find(nearby.getWindow().getDecorView(), R.id.text_routename, new ArrayList<>())));

        // A tap opens the routes passing the stop, at the mean position of its two stops.
        ((View) stops.get(1).getParent().getParent()).performClick();
        Intent passby = shadowOf(nearby).getNextStartedActivity();
        assertEquals(PassbyActivity.class.getName(), passby.getComponent().getClassName());
        assertEquals("臺北轉運站", passby.getStringExtra("name"));
        assertEquals(121.51605, passby.getDoubleExtra("lon", 0), 1e-6);
        assertEquals(25.04905, passby.getDoubleExtra("lat", 0), 1e-6);
    }

    @Test
    public void nearbyToAPlacePickedOnTheMapListsTheRoutesGoingThere() throws Exception {
        LocationManager locationManager = allowLocation();
        // The controller is kept so the test can pause and resume the screen around the
        // handed-back result.
        ActivityController<NearbyActivity> controller = Robolectric.buildActivity(NearbyActivity.class).setup();
        NearbyActivity nearby = controller.get();
        shadowOf(locationManager).simulateLocation(taipeiMainStation());
        waitForTexts(nearby, R.id.text_stopname, 2);

        // The map picker of Play services hands back the place, then the screen resumes.
        controller.pause();
        // The result goes straight to the destination fragment's onActivityResult with request
        // code 101 and a LatLng extra, without the picker itself running.
        nearby.getSupportFragmentManager().findFragmentById(R.id.fragment_dst).onActivityResult(101, Activity.RESULT_OK,
                new Intent().putExtra("place_name", "市政府").putExtra("place_lat_lng", new LatLng(25.041, 121.5654)));
        controller.resume();

        // The routes from the stops near the departure to those near the destination, with their stop counts.
        View page = nearby.findViewById(R.id.view_pager);
        assertEquals(Arrays.asList("臺北車站 - 市政府"), texts(waitForTexts(nearby, R.id.text_view, 1)));
        // Polls until no visible stop-count text is empty, for at most 100 rounds.
        for (int i = 0; i < 100 && texts(find(page, R.id.text_stops, new ArrayList<>())).contains(""); i++) {
            idle(); // the estimates are bound once the screen's load finished
        }
        assertEquals(Arrays.asList("307 - 往撫遠街", "忠孝幹線 - 往南港"), texts(find(page, R.id.text_routename, new ArrayList<>())));
        assertEquals(Arrays.asList("臺北車站 (2 站)", "臺北車站 (2 站)"), texts(find(page, R.id.text_stops, new ArrayList<>())));
        assertLiveEstimates(page, 2);
    }

    @Test
    public void nearbyWithoutLocationPermissionShowsTheEmptyView() {
        // allowLocation is not called here, so the location permission is never granted.
        NearbyActivity nearby = Robolectric.setupActivity(NearbyActivity.class);

        assertEquals(View.VISIBLE, nearby.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, nearby.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void nearbyAndPassbyWorkOnADeviceThatWritesDecimalCommas() throws Exception {
        // A German device writes 25,0466; the position asked of the server is still 25.0466.
        Locale locale = Locale.getDefault();
        // Locale.setDefault changes the default for the whole JVM, so the finally block restores
        // it for the tests that run later.
        Locale.setDefault(Locale.GERMANY);
        try {
            LocationManager locationManager = allowLocation();
            NearbyActivity nearby = Robolectric.setupActivity(NearbyActivity.class);
            shadowOf(locationManager).simulateLocation(taipeiMainStation());
            assertEquals(Arrays.asList(TAIPEI_MAIN_STATION, "臺北轉運站"),
                    texts(waitForTexts(nearby, R.id.text_stopname, 2)));

            // Passby also sends coordinates to the server, so it is checked under the same comma
            // locale.
            PassbyActivity passby = Robolectric.buildActivity(PassbyActivity.class,
                    passbyIntent(TAIPEI_MAIN_STATION)).setup().get();
            assertEquals("307 - 往撫遠街", texts(waitForTexts(passby, R.id.text_routename, 1)).get(0));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void passbyListsEveryRoutePathThroughTheStop() throws Exception {
        PassbyActivity passby = Robolectric.buildActivity(PassbyActivity.class,
                passbyIntent(TAIPEI_MAIN_STATION)).setup().get();

        waitForTexts(passby, R.id.text_routename, 1);
        assertLiveEstimates(passby.findViewById(R.id.frame_layout), 1);
        // Every row of the list, also those below the screen's end.
        android.widget.ListView list = (android.widget.ListView) ((ViewGroup) passby.findViewById(R.id.frame_layout)).getChildAt(0);
        List<TextView> routes = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            find(list.getAdapter().getView(i, null, list), R.id.text_routename, routes);
        }
        assertEquals(Arrays.asList("307 - 往撫遠街", "307 - 往板橋", "忠孝幹線 - 往西門", "忠孝幹線 - 往南港",
                "212夜 - 往南港", "212夜 - 往臺北車站", "南軟通勤專車 - 往南港軟體園區", "南軟通勤專車 - 往臺北車站"),
                texts(routes));
        assertEquals(TAIPEI_MAIN_STATION, texts(find(passby.getWindow().getDecorView(), R.id.text_stopname,
                new ArrayList<>())).get(0));
    }

    @Test
    public void passbyOfAnUnknownStopNameShowsTheEmptyView() throws Exception {
        PassbyActivity passby = Robolectric.buildActivity(PassbyActivity.class,
                passbyIntent("No such stop")).setup().get();

        View empty = passby.findViewById(R.id.empty_view);
        // Waits up to 100 rounds for the empty view to appear once the lookup finds nothing.
        for (int i = 0; i < 100 && empty.getVisibility() != View.VISIBLE; i++) {
            idle();
        }
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, passby.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void placePickerReturnsAPlaceOfTheHistory() {
        // The place is stored before the screens start, so the picker's history list already
        // contains it.
        new PlaceStore(RuntimeEnvironment.getApplication()).addPlace(new Place("市政府", null));
        NearbyActivity nearby = Robolectric.setupActivity(NearbyActivity.class);
        // The destination field opens the picker.
        ((View) nearby.findViewById(R.id.fragment_dst).findViewById(R.id.text_header).getParent()).performClick();
        Intent pick = shadowOf(nearby).getNextStartedActivity();
        assertEquals(PlacePickerActivity.class.getName(), pick.getComponent().getClassName());
        PlacePickerActivity picker = Robolectric.buildActivity(PlacePickerActivity.class, pick).setup().get();

        List<TextView> places = find(picker.getWindow().getDecorView(), R.id.text_name, new ArrayList<>());
        assertEquals(Arrays.asList("市政府"), texts(places));
        // An empty query searches nothing: the history stays.
        picker.findViewById(R.id.button_go).performClick();
        assertEquals(View.GONE, picker.findViewById(R.id.progress_bar).getVisibility());

        View row = (View) places.get(0).getParent();
        android.widget.ListView list = picker.findViewById(R.id.list_view);
        // Position 0 and id 0 pick the first and only history row.
        list.performItemClick(row, 0, 0);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("市政府", shadowOf(picker).getResultIntent().getStringExtra("name"));
        // A typed place without a place id is marked for the geocoder.
        assertEquals("UNKNOWN_PLACE", shadowOf(picker).getResultIntent().getStringExtra("placeId"));
    }

    @Test
    public void stopPickerFindsTypedStopNamesAndReturnsThePickedStop() throws Exception {
        StopPickerActivity picker = Robolectric.buildActivity(StopPickerActivity.class,
                new Intent().putExtra("purpose", "Passby")).setup().get();
        android.widget.ListView list = picker.findViewById(R.id.list_view);
        // A search on the field's timer thread changes the listed stops only with the posted refresh.
        Thread search = new Thread(() -> picker.filterStops("轉運"));
        search.start();
        search.join();
        // ListView keeps the item count from its last notification, so equal counts show that the
        // adapter's data did not change before the refresh was posted.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        ((TextView) picker.findViewById(R.id.edit_stop)).setText("轉運");

        // Typing into the field starts the search; waiting for one title lets the posted refresh
        // reach the list.
        List<TextView> names = waitForTexts(picker, R.id.text_title, 1);
        assertEquals(Arrays.asList("臺北轉運站"), texts(names));
        // Two stops share the name: both are listed with their route and direction to choose from,
        // then the chosen one returns.
        list.performItemClick(names.get(0), 0, 0);
        // After a name is chosen, idle lets the list switch to one row per stop with that name.
        idle();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(Arrays.asList("1610 往高雄", "1610 往臺北"), texts(find(list, R.id.text_subtitle, new ArrayList<>())));
        // Child 1 at position 1 is the second stop, the one whose subtitle reads 1610 往臺北.
        list.performItemClick(list.getChildAt(1), 1, 1);

        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("臺北轉運站", result.getStringExtra("stopName"));
        // The 1e-9 tolerance expects the chosen stop's own coordinates, not a mean as in the
        // nearby test.
        assertEquals(121.5161, result.getDoubleExtra("lon", 0), 1e-9);
        assertEquals(25.0491, result.getDoubleExtra("lat", 0), 1e-9);
        // Picking a stop also records its name in the stop history.
        assertEquals(Arrays.asList("臺北轉運站"), new StopHistory(picker).getStopNames());
    }

    /** Waits for the estimates from the server: minutes to the next bus, or arriving. */
    private static void assertLiveEstimates(View view, int count) {
        List<String> estimates = new ArrayList<>();
        // Each round idles, then re-reads every visible estimate under view. The loop ends once
        // there are at least count of them and their joined text is only minute counts or 進站中;
        // e.g. ["3分", "進站中"] joins to "3分進站中", which matches. Empty strings add nothing to the
        // joined text.
        for (int i = 0; i < 100 && !(estimates.size() >= count && String.join("", estimates).matches("(\\d+分|進站中)+")); i++) {
            idle();
            estimates = texts(find(view, R.id.text_estimate, new ArrayList<>()));
        }
        // The message is the last list of texts seen, so a failure shows what the screen held
        // instead.
        assertTrue(estimates.toString(), estimates.size() >= count && String.join("", estimates).matches("(\\d+分|進站中)+"));
    }

    private static LocationManager allowLocation() {
        // The grant is made on the application before any activity is created, so the screens see
        // it from the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Enables GPS, the provider named by the Location that taipeiMainStation builds.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return locationManager;
    }

    private static Location taipeiMainStation() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // passbyIntent uses a nearby but slightly different point, 25.0467 and 121.5171.
        here.setLatitude(25.0466);
        here.setLongitude(121.517);
        return here;
    }

    private static Intent passbyIntent(String name) {
        // As NearbyActivity hands over a stop area.
        return new Intent(RuntimeEnvironment.getApplication(), PassbyActivity.class)
                .putExtra("name", name).putExtra("lon", 121.5171).putExtra("lat", 25.0467);
    }

    /** Runs the main looper until the screen shows at least count views with the id. */
    private static List<TextView> waitForTexts(Activity activity, int id, int count) throws InterruptedException {
        List<TextView> views = new ArrayList<>();
        // Up to 100 rounds of at least 100 ms each; on timeout the shorter list is returned and
        // the caller then fails on it.
        for (int i = 0; i < 100 && views.size() < count; i++) {
            idle();
            views = find(activity.getWindow().getDecorView(), id, new ArrayList<>());
        }
        return views;
    }

    /**
     * Running the looper on both sides of the sleep handles messages posted before it and those
     * posted by background work during it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // An interrupt is rethrown unchecked so that idle's callers need not declare
            // InterruptedException.
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<TextView> find(View view, int id, List<TextView> found) {
        // A view with the id that is hidden or is not a TextView is skipped, though its children
        // are still searched.
        if (view.getId() == id && view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
        return found;
    }

    private static List<String> texts(List<TextView> views) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views) {
            texts.add(view.getText().toString());
        }
        return texts;
    }
}
