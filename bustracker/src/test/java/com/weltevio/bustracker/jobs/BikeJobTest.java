/*
 * Checks the bike-station screen and StationParser. The screen test grants location, enables the
 * network provider, gives the activity a RecordingMap's map and simulates a fix. It then polls
 * until the split pane shows and compares the list and the markers. The parser tests feed XML
 * through DownloadUtils.parseXml into a SparseArray keyed by station id. They check which
 * attributes land in which BusArrival fields, that a later answer updates the stored entry, and
 * that a station without an id is kept under -1.
 */
package com.weltevio.bustracker.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.ServerRule;
import com.weltevio.bustracker.activities.BikeActivity;
import com.weltevio.bustracker.models.BusArrival;
import com.weltevio.bustracker.parse.StationParser;
import com.weltevio.bustracker.util.DownloadUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import transit.maps.RecordingMap;

@RunWith(RobolectricTestRunner.class)
public class BikeJobTest {
    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void stationsListedNearestFirstWithTheirCountsAndMarked() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        BikeActivity activity = Robolectric.buildActivity(BikeActivity.class).setup().get();
        RecordingMap map = new RecordingMap();
        // The map is handed over before the fix, so stations loaded afterwards can be marked on
        // it.
        activity.onMapReady(map.map);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(25.0844);
        here.setLongitude(121.525);
        shadowOf(locations).simulateLocation(here);

        View pane = activity.findViewById(R.id.split_pane_layout);
        // A load that ran before the map was ready is tried again 3 s later.
        for (int i = 0; i < 60 && pane.getVisibility() != View.VISIBLE; i++) {
            // Each pass sleeps 100 ms for background work and advances the looper clock by 500 ms,
            // so the 60 passes cover the 3 s retry several times over.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        // Six stations, each both listed and marked on the map.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals(6, map.markers.size());
        // 捷運劍潭站 lies some 60 m from the device; its 20 docks hold the bikes and the free places.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("捷運劍潭站", text(first, R.id.text_name));
        assertEquals(20, Integer.parseInt(text(first, R.id.text_occupied)) + Integer.parseInt(text(first, R.id.text_free)));
        // The closed station at Banqiao is the farthest and shows no counts.
        View last = list.getAdapter().getView(5, null, list);
        assertEquals("板橋車站北", text(last, R.id.text_name));
        assertEquals("", text(last, R.id.text_occupied));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void stationParserUpdatesStationsInPlace() throws Exception {
        SparseArray<BusArrival> stations = new SparseArray<>();
        StationParser parser = new StationParser(stations);
        // Station 7 has full attributes; station 8 has open="0", no position and a time that is
        // not a timestamp.
        parse(parser, "<station id=\"7\" name=\"A\" lon=\"121.5\" lat=\"25.0\" total=\"20\" occupied=\"15\" time=\"20261215093000\"/>"
                + "<station id=\"8\" name=\"B\" open=\"0\" total=\"10\" occupied=\"4\" time=\"soon\"/>");
        BusArrival a = stations.get(7);
        // lon goes into latitude, occupied into index, and total minus occupied into level: 20 −
        // 15 = 5.
        assertEquals(121.5, a.latitude, 1e-9);
        assertTrue(a.visible);
        assertEquals(15, a.index);
        assertEquals(5, a.level);
        // A time of yyyyMMddHHmmss is cut to HH:mm, here 20261215093000 → 09:30.
        assertEquals("09:30", a.label);
        assertFalse(stations.get(8).visible);
        // A closed station is not visible, and a time that does not parse is kept as given.
        assertEquals("soon", stations.get(8).label);

        // A later answer changes the counts of the same object; the name stays from the first.
        parse(parser, "<station id=\"7\" name=\"Renamed\" total=\"20\" occupied=\"2\" time=\"x\"/>");
        // The entry under 7 still equals the earlier a, and a itself now shows 20 − 2 = 18 free;
        // the new name attribute is ignored for a station already held.
        assertEquals(a, stations.get(7));
        assertEquals("A", a.plate);
        assertEquals(18, a.level);
    }

    @Test
    public void stationWithoutIdIsKeptUnderMinusOne() throws Exception {
        SparseArray<BusArrival> stations = new SparseArray<>();
        parse(new StationParser(stations), "<station name=\"No id\"/>");
        // With no id the station is stored under key -1, and with no counts its level is 0.
        assertEquals("No id", stations.get(-1).plate);
        assertEquals(0, stations.get(-1).level);
    }

    private static void parse(StationParser parser, String stations) throws Exception {
        // Wraps the fragments in a stations root element and parses them as UTF-8 bytes, so the
        // test strings can hold non-ASCII names.
        DownloadUtils.parseXml(parser, new ByteArrayInputStream(("<stations>" + stations + "</stations>").getBytes(StandardCharsets.UTF_8)));
    }
}
