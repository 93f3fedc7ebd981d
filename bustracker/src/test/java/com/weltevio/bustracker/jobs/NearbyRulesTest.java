/*
 * Runs the app's own parsers, bus database and place store on small fixed inputs and checks the
 * lists they build. The parser tests pass an XML string through the shared parse helper into one
 * SAX handler, then read the lists that handler filled. The database test opens its own
 * connection, queries around one point near 臺北車站, and closes the connection in finally. The store
 * test writes through one PlaceStore and reads back through a new one, so it only passes if the
 * entries outlive the instance that wrote them.
 */
package com.weltevio.bustracker.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.weltevio.bustracker.data.BusDatabase;
import com.weltevio.bustracker.data.PlaceStore;
import com.weltevio.bustracker.models.GeoArea;
import com.weltevio.bustracker.models.Place;
import com.weltevio.bustracker.models.Route;
import com.weltevio.bustracker.models.Stop;
import com.weltevio.bustracker.models.StopCatalog;
import com.weltevio.bustracker.parse.LocationRouteParser;
import com.weltevio.bustracker.parse.LocationStopParser;
import com.weltevio.bustracker.parse.RouteDetailParser;
import com.weltevio.bustracker.util.CommonUtils;
import com.weltevio.bustracker.util.DownloadUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.helpers.DefaultHandler;

/** The rules of the nearby, pass-by and picker jobs: their parsers, stop queries and place history. */
@RunWith(RobolectricTestRunner.class)
public class NearbyRulesTest {
    /**
     * Encodes the XML as UTF-8 so the Chinese names reach the parser unchanged, then hands the
     * stream and handler to DownloadUtils.parseXml; whatever that throws fails the test.
     */
    private static void parse(DefaultHandler handler, String xml) throws Exception {
        DownloadUtils.parseXml(handler, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void locationRouteParserGroupsRoutesUnderTheirLocation() throws Exception {
        LocationRouteParser parser = new LocationRouteParser();
        // Location A holds one full route and one route with only a name; location B has no
        // coordinates and no routes, so the defaults can be checked.
        parse(parser, "<r><location name=\"A\" lon=\"121.5\" lat=\"25.0\"><route routeKey=\"12\" routeName=\"307\"/>"
                + "<route routeName=\"x\"/></location><location name=\"B\"/></r>");

        // Both locations are kept in document order, including the one with no children.
        assertEquals(2, parser.locations.size());
        GeoArea a = parser.locations.get(0);
        assertEquals(121.5, a.longitude, 0);
        assertEquals(25.0, a.latitude, 0);
        Route route = a.routes.get(0);
        // routeKey feeds Route.type and routeName feeds destination; no attribute in this XML sets
        // direction, so it reads -1.
        assertEquals(12, route.type);
        assertEquals("307", route.destination);
        assertEquals(-1, route.direction);
        // Missing attributes give the defaults.
        assertEquals(-1, a.routes.get(1).type);
        assertEquals(CommonUtils.defaultValue, parser.locations.get(1).longitude, 0);
        // A location with no child elements still gets an empty, non-null routes list.
        assertTrue(parser.locations.get(1).routes.isEmpty());
    }

    @Test
    public void locationStopParserPlacesEveryStopAtItsLocation() throws Exception {
        LocationStopParser parser = new LocationStopParser();
        // The second stop is an empty element, used to check what a stop with no attributes gets.
        parse(parser, "<r><location name=\"S\" lon=\"121.5171\" lat=\"25.0467\"><stop provider=\"tpc\" routeKey=\"1001\""
                + " routeName=\"307\" pathId=\"1\" pathName=\"P\" stopId=\"9\" stopName=\"S\"/><stop/></location></r>");

        List<Stop> stops = parser.locations.get(0).stops;
        Stop stop = stops.get(0);
        // The field names do not follow the attributes: provider goes to tag, routeKey to busId,
        // routeName to name, pathId to sub, pathName to code and stopId to dir.
        assertEquals("tpc", stop.tag);
        assertEquals(1001, stop.busId);
        assertEquals("307", stop.name);
        assertEquals(1, stop.sub);
        assertEquals("P", stop.code);
        assertEquals(9, stop.dir);
        assertEquals("S", stop.stopName);
        // Stop keeps the longitude in its latitude field, as everywhere in the app.
        assertEquals(121.5171, stop.latitude, 0);
        assertEquals(25.0467, stop.longitude, 0);
        // An empty stop element gives busId -1 and an empty name rather than null.
        assertEquals(-1, stops.get(1).busId);
        assertEquals("", stops.get(1).name);
    }

    @Test
    public void routeDetailParserBuildsDestinationsDeparturesAndOptions() throws Exception {
        RouteDetailParser parser = new RouteDetailParser();
        // Nesting runs des, dep, option, stop; one stop sits directly in dep before any option,
        // and the second option is empty.
        parse(parser, "<r><des name=\"D\" lon=\"121.56\" lat=\"25.04\"><dep name=\"S\" lon=\"121.51\" lat=\"25.05\">"
                + "<stop routeKey=\"7\"/><option span=\"3\"><stop routeKey=\"1001\" stopName=\"S\"/>"
                + "<stop routeKey=\"1003\" pathId=\"0\" stopName=\"S\"/></option><option/></dep></des></r>");

        StopCatalog.Destination destination = parser.destinations.get(0);
        assertEquals("D", destination.name);
        assertEquals(121.56, destination.longitude, 0);
        StopCatalog.Station departure = destination.stations.get(0);
        // Station swaps its coordinates the same way Stop does: latitude holds 121.51 from lon,
        // and longitude holds 25.05 from lat.
        assertEquals(121.51, departure.latitude, 0);
        assertEquals(25.05, departure.longitude, 0);
        // The stop before any option is skipped; a later stop of an option replaces the earlier.
        assertEquals(2, departure.entries.size());
        StopCatalog.StopEntry entry = departure.entries.get(0);
        // The entry's position is the option's span, 3, and the stop kept is 1003, the second of
        // the option's two stops.
        assertEquals(3, entry.position);
        assertEquals(1003, entry.stop.busId);
        // The stop elements carry no coordinates, so the entry's stop takes the departure's lon
        // value of 121.51.
        assertEquals(121.51, entry.stop.latitude, 0);
        // An option with no span and no stop still yields an entry, with position -1 and a null
        // stop.
        assertEquals(-1, departure.entries.get(1).position);
        assertNull(departure.entries.get(1).stop);
    }

    @Test
    public void databaseFindsTheStopsAroundAPoint() {
        // The connection comes from the Robolectric application; the finally block closes it even
        // when an assertion fails.
        BusDatabase busDatabase = BusDatabase.getInstance();
        SQLiteDatabase db = busDatabase.openDatabase(RuntimeEnvironment.getApplication());
        try {
            // 500 m at Taipei is about a third of a 0.01 degree diagonal step.
            double scale = busDatabase.getScale(121.517, 25.0466);
            assertEquals(0.0033, scale, 0.0002);
            // getScaleForPoint must return exactly the same value as getScale for the same point.
            assertEquals(busDatabase.getScaleForPoint(121.517, 25.0466), scale, 0);

            // Stops of one name merge at their mean position.
            List<GeoArea> centroids = busDatabase.findStopCentroids(db, 121.517, 25.0466, scale);
            // The centroids are sorted by distance from the query point so the order of names
            // checked next is fixed.
            GeoArea.sortByDistance(centroids, 121.517, 25.0466);
            assertEquals(Arrays.asList("臺北車站", "臺北轉運站"), names(centroids));
            assertEquals(121.51715, centroids.get(0).longitude, 1e-9);
            assertEquals(25.04675, centroids.get(0).latitude, 1e-9);
            assertEquals(121.51605, centroids.get(1).longitude, 1e-9);

            // The routes are searched around the second centroid with the same scale; exactly one
            // route, key 3001, is found there in this data.
            List<Route> routes = busDatabase.findRoutesNearStop(db, centroids.get(1), scale);
            assertEquals(1, routes.size());
            assertEquals(3001, routes.get(0).type);

            // All eight stops found around the first centroid share its name, and each lies within
            // 0.001 of 121.517 in the swapped latitude field.
            List<Stop> stops = busDatabase.findStopsNear(db, centroids.get(0), scale);
            assertEquals(8, stops.size());
            for (Stop stop : stops) {
                assertEquals("臺北車站", stop.stopName);
                assertEquals(121.517, stop.latitude, 0.001);
            }

            // A box keeps each position of a name apart.
            List<GeoArea> points = busDatabase.findStopsInBox(db, 121.515, 25.048, 121.517, 25.050);
            assertEquals(Arrays.asList("臺北轉運站", "臺北轉運站"), names(points));
        } finally {
            db.close();
        }
    }

    @Test
    public void placeStoreKeepsEachNameOnceAcrossLoads() {
        Application app = RuntimeEnvironment.getApplication();
        PlaceStore store = new PlaceStore(app);
        // The third add repeats the first name with a different address, and removing an unknown
        // name must change nothing.
        store.addPlace(new Place("台北 101", "ChIJ&x=1"));
        store.addPlace(new Place("市政府", null));
        store.addPlace(new Place("台北 101", "other"));
        store.removePlace("no such place");

        // A new PlaceStore rereads what the first store saved.
        List<Place> places = new PlaceStore(app).getPlaces();
        // The repeated name is kept once, at its first position.
        assertEquals(Arrays.asList("台北 101", "市政府"), placeNames(places));
        // The first address survives the second add, and its & and = characters come back intact.
        assertEquals("ChIJ&x=1", places.get(0).address);
        // A null address is stored and read back as UNKNOWN_PLACE.
        assertEquals("UNKNOWN_PLACE", places.get(1).address);

        // A removal through the original store is seen by a fresh load.
        store.removePlace("台北 101");
        assertEquals(Collections.singletonList("市政府"), placeNames(new PlaceStore(app).getPlaces()));
    }

    /**
     * Copies the names in list order so a whole ordering can be compared in one assertEquals.
     */
    private static List<String> names(List<GeoArea> areas) {
        List<String> names = new ArrayList<>();
        for (GeoArea area : areas) {
            names.add(area.name);
        }
        return names;
    }

    /**
     * Same as names, for Place entries.
     */
    private static List<String> placeNames(List<Place> places) {
        List<String> names = new ArrayList<>();
        for (Place place : places) {
            names.add(place.name);
        }
        return names;
    }
}
