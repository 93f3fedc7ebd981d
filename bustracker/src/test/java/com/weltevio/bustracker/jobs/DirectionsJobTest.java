/*
 * Drives the directions screens end to end under Robolectric. A dashboard tap starts
 * DirectionsActivity, and each place field is filled through a real PlacePickerActivity run by
 * pick. The submitted search then fills result cards, which the test reads and draws on a
 * RecordingMap. Other tests cover the picker's row for a query with no match, how PlaceFragment
 * builds its query from an id, a typed name, a saved position or a location, and a saved setting
 * that turns buses off. Robolectric never launches started activities, so each step takes the
 * intent from the shadow and builds the next activity from it; click, take intent, build must stay
 * in that order.
 */
package com.weltevio.bustracker.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.weltevio.bustracker.R;
import com.weltevio.bustracker.ServerRule;
import com.weltevio.bustracker.activities.DirectionsActivity;
import com.weltevio.bustracker.activities.DirectionsMapActivity;
import com.weltevio.bustracker.activities.PlacePickerActivity;
import com.weltevio.bustracker.activities.base.DashboardActivity;
import com.weltevio.bustracker.fragments.PlaceFragment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import transit.maps.RecordingMap;

@RunWith(RobolectricTestRunner.class)
public class DirectionsJobTest {
    /**
     * JUnit applies a public, non-static rule field around each test method.
     */
    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void directionsBetweenTwoPickedPlacesListAndDrawTheRides() throws Exception {
        // setupActivity runs the dashboard through create, start and resume so its buttons are
        // laid out; the click only records the intent that buildActivity turns into the real
        // screen.
        DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);
        dashboard.findViewById(R.id.button_directions).performClick();
        DirectionsActivity directions = Robolectric.buildActivity(DirectionsActivity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();
        // Source first, then destination: each pick finishes its picker and delivers the result
        // before the next field is clicked, so the intent taken inside pick is the one that field
        // started.
        pick(directions, R.id.fragment_src, "臺北", "臺北車站");
        pick(directions, R.id.fragment_dst, "市政", "市政府");
        directions.findViewById(R.id.image_submit).performClick();
        LinearLayout result = directions.findViewById(R.id.result);
        // The search answers asynchronously, so the test waits for the first card instead of
        // asserting at once.
        Await.until(() -> result.getChildCount() > 0);

        // Two lines of the bus data ride 臺北車站 - 捷運忠孝復興站 - 市政府: one card each.
        Set<String> rides = new HashSet<>();
        // Every step row of every card is read; only rows starting with the ride prefix are
        // checked, other rows are skipped.
        for (int i = 0; i < result.getChildCount(); i++) {
            LinearLayout steps = result.getChildAt(i).findViewById(R.id.layout_steps_list);
            for (int j = 0; j < steps.getChildCount(); j++) {
                String text = ((TextView) steps.getChildAt(j).findViewById(R.id.text_content)).getText().toString();
                if (text.startsWith("搭乘 ")) {
                    // \S+ lets the line name vary, but minutes, stop count and both stop names
                    // must match exactly; for "搭乘 307 (4 分鐘 , 2 站)…" the split on spaces puts 307
                    // at index 1.
                    assertTrue(text, text.matches("搭乘 \\S+ \\(4 分鐘 , 2 站\\)\n臺北車站 > 市政府"));
                    rides.add(text.split(" ")[1]);
                }
            }
        }
        // Compared as a set, so card order does not matter, but a missing or extra line fails.
        assertEquals(new HashSet<>(Arrays.asList("307", "忠孝幹線")), rides);

        // The first card on the map: one line per step, a marker at the start and after each step.
        View card = result.getChildAt(0);
        // The map must draw one line fewer than the rows minus one: a card with 5 rows expects 3
        // polylines and 4 markers.
        int steps = ((LinearLayout) card.findViewById(R.id.layout_steps_list)).getChildCount() - 2;
        card.findViewById(R.id.text_map).performClick();
        RecordingMap map = new RecordingMap();
        DirectionsMapActivity mapScreen = Robolectric.buildActivity(DirectionsMapActivity.class,
                shadowOf(directions).getNextStartedActivity()).setup().get();
        // Calling onMapReady directly hands the screen the recording map, whose lists collect
        // every polyline and marker it adds.
        mapScreen.onMapReady(map.map);
        assertEquals(steps, map.polylines.size());
        assertEquals(steps + 1, map.markers.size());
        boolean bus = false;
        // A three-point line matches the ride through its middle stop; the flag is set from the
        // last such line, which must start within 0.001 of latitude 25.0466 and end within 0.001
        // of longitude 121.5654.
        for (PolylineOptions line : map.polylines) {
            if (line.getPoints().size() == 3) {
                LatLng from = line.getPoints().get(0);
                LatLng to = line.getPoints().get(2);
                bus = Math.abs(from.latitude - 25.0466) < 1e-3 && Math.abs(to.longitude - 121.5654) < 1e-3;
            }
        }
        assertTrue(bus);
    }

    @Test
    public void placeWithoutMatchesIsOfferedAsTyped() throws Exception {
        // Set up with no intent, so the picker runs on its own rather than for a directions field.
        PlacePickerActivity picker = Robolectric.setupActivity(PlacePickerActivity.class);
        ((EditText) picker.findViewById(R.id.edit_place)).setText("火星車站");
        picker.findViewById(R.id.button_go).performClick();
        ListView list = picker.findViewById(R.id.list_view);
        Await.until(() -> picker.findViewById(R.id.progress_bar).getVisibility() == View.GONE);

        // A search with no match still yields exactly one row, and a toast reports that nothing
        // was found.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(picker.getString(R.string.placepicker_toast_noresult), ShadowToast.getTextOfLatestToast());
        // A null view still reaches the list's item listener for position 0; the returned placeId
        // marks the typed text instead of a real id.
        list.performItemClick(null, 0, 0);
        assertEquals("UNKNOWN_PLACE", shadowOf(picker).getResultIntent().getStringExtra("placeId"));
    }

    @Test
    public void placeQueriesTakeTheIdThenThePositionThenTheLocation() {
        // Only the fragments' query building is exercised; nothing is submitted, so nothing has to
        // be awaited.
        DirectionsActivity directions = Robolectric.setupActivity(DirectionsActivity.class);
        PlaceFragment src = (PlaceFragment) directions.getSupportFragmentManager().findFragmentById(R.id.fragment_src);
        PlaceFragment dst = (PlaceFragment) directions.getSupportFragmentManager().findFragmentById(R.id.fragment_dst);
        Location here = new Location("gps");
        here.setLatitude(25.0466);
        here.setLongitude(121.517);

        // With nothing picked, the query is the location as latitude,longitude at six decimals:
        // 25.0466 and 121.517 give 25.046600,121.517000. A null location gives 0,0.
        assertEquals("25.046600,121.517000", src.buildQuery(here));
        assertEquals("0,0", src.buildQuery(null));
        // Request code 100 with RESULT_OK stores the picker's name and placeId in the fragment.
        src.onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra("name", "臺北車站").putExtra("placeId", "stop-100103"));
        dst.onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra("name", "某處").putExtra("placeId", "UNKNOWN_PLACE"));
        // A real id beats the location and is prefixed place_id:, while the UNKNOWN_PLACE result
        // sends the typed name as it is and flags the fragment.
        assertEquals("place_id:stop-100103", src.buildQuery(here));
        assertEquals("某處", dst.buildQuery(here));
        assertTrue(dst.isUnknownPlace());
        // swap exchanges the whole picked state, so the destination now builds the id query even
        // with a null location.
        PlaceFragment.swap(src, dst);
        assertEquals("某處", src.getPlaceText());
        assertEquals("place_id:stop-100103", dst.buildQuery(null));

        // Keys carry the field's prefix, here src_, in the directions preference file.
        SharedPreferences saved = directions.getSharedPreferences("directions", Context.MODE_PRIVATE);
        // An empty placeid with a saved position makes the position the query. The floats widen to
        // doubles, so 25.0143f prints as 25.014299 and 121.4637f as 121.463699.
        saved.edit().putString("src_place_text", "板橋").putString("src_place_placeid", "")
                .putFloat("src_place_lon", 121.4637f).putFloat("src_place_lat", 25.0143f).commit();
        src.loadState(saved);
        assertEquals("25.014299,121.463699", src.buildQuery(here));
    }

    @Test
    public void noRouteWithBusesSwitchedOff() throws Exception {
        // Written before the activity is set up, so the setting is already in place when the
        // screen starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("directions", Context.MODE_PRIVATE)
                .edit().putBoolean("transit_bus", false).commit();
        DirectionsActivity directions = Robolectric.setupActivity(DirectionsActivity.class);
        pick(directions, R.id.fragment_src, "臺北", "臺北車站");
        pick(directions, R.id.fragment_dst, "市政", "市政府");
        directions.findViewById(R.id.image_submit).performClick();
        // With no route the screen shows its message dialog instead of cards, so the wait is for
        // that tag.
        Await.until(() -> directions.getSupportFragmentManager().findFragmentByTag("fragment_message_dialog") != null);

        // The empty view takes the place of the result list.
        assertEquals(0, ((LinearLayout) directions.findViewById(R.id.result)).getChildCount());
        assertEquals(View.VISIBLE, directions.findViewById(R.id.empty_view).getVisibility());
    }

    /** Picks a place as the user does: the place field, the search in the picker, the found row. */
    private static void pick(DirectionsActivity directions, int field, String query, String place) throws Exception {
        directions.findViewById(field).performClick();
        // The intent must be taken right after the click and given back unchanged to
        // receiveResult, which pairs it with the request that field made.
        Intent request = shadowOf(directions).getNextStartedActivity();
        PlacePickerActivity picker = Robolectric.buildActivity(PlacePickerActivity.class, request).setup().get();
        ((EditText) picker.findViewById(R.id.edit_place)).setText(query);
        picker.findViewById(R.id.button_go).performClick();
        ListView list = picker.findViewById(R.id.list_view);
        // The search runs asynchronously; the progress bar going away marks the list as filled.
        Await.until(() -> picker.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // position stays -1 if no row has the name, and a later match replaces an earlier one.
        // Rows are built through the adapter, so rows off screen are checked too.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.text_name)).getText().toString().equals(place)) {
                position = i;
            }
        }
        list.performItemClick(null, position, position);
        // The picker must have set a result, or there is nothing to hand back.
        assertNotNull(shadowOf(picker).getResultIntent());
        // Delivers the picker's result code and intent to the directions screen as if the picker
        // had finished, so the field fills as after a real pick.
        shadowOf(directions).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }
}
