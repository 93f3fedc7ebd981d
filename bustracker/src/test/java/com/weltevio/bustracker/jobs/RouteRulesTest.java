/*
 * Feeds small XML documents through the route, estimate, bus and shape parsers and checks which
 * attribute lands in which model field, then drives ArrivalInfo's status and text rules and
 * BusDatabase's route searches directly. Every parser goes through the parse helper, which runs
 * DownloadUtils.parseXml over UTF-8 bytes and returns the same parser, so its result field can be
 * read in one expression. The database test shares the BusDatabase singleton with the rest of the
 * run, so it resets the excluded providers before and after its checks. No test here builds a
 * screen; Robolectric only supplies the Application used to open the database.
 */
package com.weltevio.bustracker.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.weltevio.bustracker.data.BusDatabase;
import com.weltevio.bustracker.models.ArrivalInfo;
import com.weltevio.bustracker.models.ArrivalStatus;
import com.weltevio.bustracker.models.BusInfo;
import com.weltevio.bustracker.models.Route;
import com.weltevio.bustracker.models.Stop;
import com.weltevio.bustracker.parse.BusParser;
import com.weltevio.bustracker.parse.RouteParser;
import com.weltevio.bustracker.parse.ShapeParser;
import com.weltevio.bustracker.parse.StopStatusParser;
import com.weltevio.bustracker.util.DownloadUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.helpers.DefaultHandler;

/** The rules the route jobs rest on: their parsers, the arrival status, the route searches. */
@RunWith(RobolectricTestRunner.class)
public class RouteRulesTest {
    /**
     * The Robolectric application, used only as the context BusDatabase.openDatabase needs.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns its argument after parsing so a caller can read the parser's result field straight
     * away; the bytes are UTF-8 because the documents carry Chinese names.
     */
    private static <T extends DefaultHandler> T parse(T parser, String xml) throws Exception {
        DownloadUtils.parseXml(parser, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return parser;
    }

    @Test
    public void routeParserGivesEachStopItsRouteAndPath() throws Exception {
        // The root's md5 goes to code, the r element's key to type and its nm to destination; each
        // p becomes a message and each s a stop inside it.
        Route route = parse(new RouteParser(), "<root md5=\"ab\"><r prov=\"tpc\" key=\"1001\" id=\"0\" nm=\"307\""
                + " desc=\"板橋－撫遠街\" cate=\"一般\" seq=\"307\"><p id=\"0\" nm=\"往撫遠街\"/><p id=\"1\" nm=\"往板橋\">"
                + "<s id=\"100111\" nm=\"撫遠街\" seq=\"0\" lon=\"121.5791\" lat=\"25.0521\"/></p></r></root>").route;
        assertEquals("ab", route.code);
        assertEquals(1001, route.type);
        assertEquals("307", route.destination);
        // Both p elements give a message even though the first has no s children, so message index
        // 1 matches p id 1.
        assertEquals(2, route.messages.size());
        assertTrue(route.messages.get(0).stops.isEmpty());
        Stop stop = route.messages.get(1).stops.get(0);
        // Each stop carries its route's prov, key and nm, the enclosing p's id and nm, and its own
        // id and nm, in the order of the fields listed.
        assertEquals(Arrays.asList("tpc", 1001, "307", 1, "往板橋", 100111, "撫遠街"),
                Arrays.asList(stop.tag, stop.busId, stop.name, stop.sub, stop.code, stop.dir, stop.stopName));
        // The models keep the longitude under latitude.
        assertEquals(121.5791, stop.latitude, 0);
        assertEquals(25.0521, stop.longitude, 0);
    }

    @Test
    public void estimatesUpdateOnlyTheStopsAsked() throws Exception {
        // The parser only fills entries already in this array, keyed by stop id; both stops start
        // out unreceived.
        SparseArray<ArrivalInfo> stops = new SparseArray<>();
        for (int id : new int[] {100101, 100102}) {
            stops.put(id, new ArrivalInfo(null, Stop.create("tpc", 1001, "307", 0, "往撫遠街", id, "", 0, 0, 0), false));
        }
        // An answer for a stop not asked (99) is left out, with its buses.
        StopStatusParser parser = parse(new StopStatusParser(stops), "<r md5=\"cd\">"
                + "<e id=\"100101\" lon=\"121.4637\" lat=\"25.0143\" sec=\"150\" msg=\"\" buf=\"a\">"
                + "<b id=\"001-0001\" type=\"1\" note=\"1\" full=\"1\"/><b id=\"001-0002\" type=\"7\" note=\"0\" full=\"2\"/></e>"
                + "<e id=\"99\" sec=\"5\"><b id=\"x\"/></e></r>");
        // The md5 of the r element is kept on the parser itself.
        assertEquals("cd", parser.md5);
        ArrivalInfo first = stops.get(100101);
        assertTrue(first.received);
        // 150 seconds left falls in the 91 to 180 second band, hence Arriving, as the status test
        // below pins down.
        assertEquals(ArrivalStatus.Arriving, first.status);
        // The e element's lon also replaces the stop's position, in the swapped field.
        assertEquals(121.4637, first.getStop().latitude, 0);
        assertEquals("a", first.scheduledLabel);
        assertEquals(2, first.stops.size());
        BusInfo lowFloor = first.stops.get(0);
        // In this document type 1, note 1, full 1 give an enabled low-floor bus that allows dogs;
        // type 7, note 0, full 2 give a normal bus with no pets that is not enabled.
        assertEquals(Arrays.asList("001-0001", BusInfo.BusType.LowFloor, BusInfo.PetPolicy.Dog, true),
                Arrays.asList(lowFloor.number, lowFloor.busType, lowFloor.petPolicy, lowFloor.enabled));
        BusInfo other = first.stops.get(1);
        assertEquals(Arrays.asList(BusInfo.BusType.Normal, BusInfo.PetPolicy.None, false),
                Arrays.asList(other.busType, other.petPolicy, other.enabled));
        // No e element names 100102, so it keeps the Loading status it was created with.
        assertFalse(stops.get(100102).received);
        assertEquals(ArrivalStatus.Loading, stops.get(100102).status);
    }

    @Test
    public void busParserKeepsTheLastBusAndNoneForAPlateNotRunning() throws Exception {
        // Two b elements arrive and the second overwrites the first, so only 001-5504 survives;
        // its bid, key, rzh, pid, pzh, sid and szh fill number, routeId, name, code, destination,
        // capacity and note, while rid is not checked.
        BusInfo bus = parse(new BusParser(), "<r><b bid=\"001-0001\"/><b bid=\"001-5504\" key=\"1001\" rid=\"0\" rzh=\"307\""
                + " pid=\"1\" pzh=\"往板橋\" sid=\"100113\" szh=\"捷運忠孝復興站\" lon=\"121.5439\" lat=\"25.0417\"/></r>").bus;
        assertEquals(Arrays.asList("001-5504", 1001, "307", 1, "往板橋", 100113, "捷運忠孝復興站"),
                Arrays.asList(bus.number, bus.routeId, bus.name, bus.code, bus.destination, bus.capacity, bus.note));
        // As with stops, lon goes into latitude and lat into longitude.
        assertEquals(121.5439, bus.latitude, 0);
        assertEquals(25.0417, bus.longitude, 0);
        // With no b element at all the bus field stays null.
        assertNull(parse(new BusParser(), "<r/>").bus);
    }

    @Test
    public void shapeParserDecodesEachLineOfItsPath() throws Exception {
        // The first line has an encoded coords string and a path attribute; the second has empty
        // coords and no path.
        List<ShapeParser.ShapeLine> lines = parse(new ShapeParser(),
                "<lines><line path=\"1\" coords=\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"/><line coords=\"\"/></lines>").lines;
        // The path attribute gives pathIndex, and the coords string yields three points.
        assertEquals(1, lines.get(0).pathIndex);
        assertEquals(3, lines.get(0).points.size());
        assertEquals(40.7, lines.get(0).points.get(1).latitude, 1e-6);
        assertEquals(-126.453, lines.get(0).points.get(2).longitude, 1e-6);
        // A line without its path counts as the first path's.
        assertEquals(0, lines.get(1).pathIndex);
        assertTrue(lines.get(1).points.isEmpty());
    }

    @Test
    public void arrivalStatusFollowsTheSecondsLeft() {
        // Each band edge is tested on both sides, 90 and 91, 180 and 181, and negative values
        // select named states rather than a countdown.
        int[] seconds = {0, 90, 91, 180, 181, -1, -3};
        ArrivalStatus[] expected = {ArrivalStatus.Arrived, ArrivalStatus.Arrived, ArrivalStatus.Arriving,
                ArrivalStatus.Arriving, ArrivalStatus.OnTheWay, ArrivalStatus.Unkown, ArrivalStatus.Unkown};
        // The minute text is rounded down: 91 s gives "1 min", and both 180 s and 181 s give "3
        // min".
        String[] texts = {"Approach", "Approach", "1 min", "3 min", "3 min", "Depart", "Serv Over"};
        // A fresh ArrivalInfo per case keeps state from carrying over; markReceived runs after
        // remainingSeconds is set because status and text are only computed there.
        for (int i = 0; i < seconds.length; i++) {
            ArrivalInfo info = new ArrivalInfo(null, null, false);
            info.remainingSeconds = seconds[i];
            info.markReceived();
            assertEquals(seconds[i] + "s", expected[i], info.status);
            assertEquals(texts[i], info.text);
        }
        // The third constructor argument selects Chinese text: 300 s is five minutes, written
        // "5分".
        ArrivalInfo chinese = new ArrivalInfo(null, null, true);
        chinese.remainingSeconds = 300;
        chinese.markReceived();
        assertEquals("5分", chinese.text);
    }

    @Test
    public void aScheduledTimeStandsInForTheCountdown() {
        // No remainingSeconds is set, so the scheduled time is what markReceived shows.
        ArrivalInfo info = new ArrivalInfo(null, null, false);
        info.scheduledTime = "7:05";
        info.markReceived();
        assertTrue(info.hasScheduledTime());
        assertEquals("7:05", info.text);
        // The result depends on the current clock, so only its range of 0 to 24 hours is checked.
        int left = info.getRemainingSeconds();
        assertTrue(left >= 0 && left <= 24 * 3600);
        // The detail is whole minutes, left / 60: for example 4 500 s gives "75 minutes left".
        assertEquals(left / 60 + " minutes left", info.getDetail());
        // Only "H:MM" is a time; a live countdown wins over it.
        info.scheduledTime = "7.05";
        assertFalse(info.hasScheduledTime());
        info.scheduledTime = "7:05";
        info.remainingSeconds = 30;
        assertFalse(info.hasScheduledTime());
        assertEquals(30, info.getRemainingSeconds());
    }

    @Test
    public void routeSearchesMatchTheirPartOfTheRoute() {
        // BusDatabase is a singleton whose excluded-providers setting outlives this test, hence
        // the reset here and again in finally.
        BusDatabase bus = BusDatabase.getInstance();
        SQLiteDatabase db = bus.openDatabase(app);
        try {
            bus.setExcludedProviders("");
            // A prefix matches the start of the name or of the sequence number.
            assertEquals(Arrays.asList("307"), names(bus.searchRoutesByPrefix(db, "30")));
            // names() keeps the result order, so these lists check ordering as well as membership.
            assertEquals(Arrays.asList("1610", "市民小巴1", "忠孝幹線", "南軟通勤專車", "藍15"), names(bus.searchRoutesByPrefix(db, "1")));
            assertEquals(Arrays.asList("212夜"), names(bus.searchRoutesBySuffix(db, "夜")));
            assertEquals(Arrays.asList("忠孝幹線"), names(bus.searchRoutesByName(db, "幹")));
            assertEquals(Arrays.asList("紅5"), names(bus.findRoutesByCategory(db, "紅")));
            assertEquals(Arrays.asList("南軟通勤專車", "藍15"), names(bus.findRoutesByProvider(db, "ntc")));
            // The providers filter leaves out the excluded providers' routes.
            bus.setExcludedProviders("'tpc','thb'");
            // The setting is a comma-separated list of single-quoted provider keys; an empty
            // prefix matches every route, so this shows exactly what the filter leaves, the ntc
            // routes.
            assertEquals(Arrays.asList("南軟通勤專車", "藍15"), names(bus.searchRoutesByPrefix(db, "")));
            assertTrue(bus.searchRoutesBySuffix(db, "夜").isEmpty());
            // An unknown route key gives a placeholder route with no paths.
            Route unknown = bus.queryRoute(db, 9999);
            assertEquals("[路線異動]", unknown.destination);
            assertTrue(unknown.messages.isEmpty());
        } finally {
            // Runs even when an assertion fails, so later tests see no providers excluded; the
            // database handle is closed here too.
            bus.setExcludedProviders("");
            db.close();
        }
    }

    /**
     * Collects each route's destination, which holds the route's nm as the parser test shows, in
     * result order.
     */
    private static List<String> names(List<Route> routes) {
        List<String> names = new ArrayList<>();
        for (Route route : routes) {
            names.add(route.destination);
        }
        return names;
    }
}
