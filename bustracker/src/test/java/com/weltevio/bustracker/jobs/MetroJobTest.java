/*
 * Checks the metro map and its data under Robolectric. MetroActivity asks for a MetroService
 * download, the test runs that service by hand, and once the files are on disk it sizes and taps
 * the map to select a station whose page opens in a dialog. StationIndexParser is fed a short
 * station list to show how ids, names and per-station route columns are keyed. The cache tests
 * write the xml and svg files and the AppSettings update date directly, then run the service to
 * see when it keeps or replaces them.
 */
package com.weltevio.bustracker.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.ServerRule;
import com.weltevio.bustracker.activities.MetroActivity;
import com.weltevio.bustracker.data.AppSettings;
import com.weltevio.bustracker.models.StopTimes;
import com.weltevio.bustracker.parse.StationIndexParser;
import com.weltevio.bustracker.services.MetroService;
import com.weltevio.bustracker.util.DownloadUtils;
import com.weltevio.bustracker.widgets.MetroView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MetroJobTest {
    /**
     * JUnit applies a public, non-static rule field around each test method.
     */
    @Rule
    public final ServerRule server = new ServerRule();

    /**
     * The one context shared by the service, the file paths and AppSettings.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void metroMapSelectsTappedStationAndOpensItsPage() throws Exception {
        MetroActivity activity = Robolectric.buildActivity(MetroActivity.class).setup().get();
        // The host runs the download the fragment asked for; the fragment's poll then loads it.
        Intent download;
        // The screen may start other services while it sets up, so intents are discarded until the
        // MetroService one comes up.
        do {
            download = shadowOf(activity).getNextStartedService();
        } while (!download.getComponent().getClassName().equals(MetroService.class.getName()));
        assertEquals("tpc", download.getStringExtra("city"));
        // Robolectric does not run started services, so handleIntent runs the download here and
        // now.
        Robolectric.buildIntentService(MetroService.class, download).create().handleIntent();
        View progress = activity.findViewById(R.id.progress_bar);
        // Up to 50 rounds of 100 ms, running the main looper each time, for the screen to pick up
        // the files and hide its progress bar.
        for (int i = 0; i < 50 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, progress.getVisibility());

        // The surface takes the map's own size; a tap on Ximen's circle selects it.
        String svg = new String(Files.readAllBytes(MetroService.getMetroSvgFile(context, "tpc").toPath()), StandardCharsets.UTF_8);
        Matcher box = Pattern.compile("viewBox=\"0 0 (\\d+) (\\d+)\"").matcher(svg);
        Matcher ximen = Pattern.compile("id=\"s西門\" cx=\"(\\d+)\" cy=\"(\\d+)\"").matcher(svg);
        assertTrue(box.find() && ximen.find());
        MetroView map = (MetroView) activity.findViewById(R.id.metro_view);
        // The surface gets the viewBox width and height, and the circle's cx and cy are then used
        // unchanged as the touch position.
        map.surfaceChanged(map.getHolder(), 0, Integer.parseInt(box.group(1)), Integer.parseInt(box.group(2)));
        tap(map, Float.parseFloat(ximen.group(1)), Float.parseFloat(ximen.group(2)));
        TextView bottom = (TextView) activity.findViewById(R.id.text_bottom);
        assertEquals("西門", bottom.getText().toString());

        // Clicking the name opens the station page; idling the looper lets the dialog fragment
        // commit before it is looked up.
        bottom.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment page = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_dialog_showmetroinfo");
        WebView web = (WebView) page.getDialog().findViewById(R.id.web_view);
        // The page path carries city tpc, station id BL11 and language zh, so the tapped name was
        // resolved to its id.
        assertEquals(System.getProperty("bustracker.server") + "/files.transit.example/bustracker/metros/tpc_BL11_zh.html",
                shadowOf(web).getLastLoadedUrl());
    }

    /**
     * A tap is a down and an up at the same point and time, with no meta keys.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void stationIndexKeysStationsByIdAndName() throws Exception {
        StationIndexParser parser = new StationIndexParser();
        // parseXml runs the parser over the stream. The four elements cover a full entry, a
        // repeated name and two entries without an id.
        DownloadUtils.parseXml(parser, new ByteArrayInputStream(("<stations>"
                + "<station id=\"BL11\" zh=\"西門\" en=\"Ximen\" lon=\"121.5081\" lat=\"25.0421\" datas=\"BL12,20,16,10,3;BL07\"/>"
                + "<station id=\"BL12\" zh=\"西門\" en=\"Second\"/>"
                + "<station zh=\"無號\"/><station zh=\"無號二\"/></stations>").getBytes(StandardCharsets.UTF_8)));
        StopTimes ximen = parser.stationsById.get("BL11");
        assertEquals("Ximen", ximen.label);
        // As these asserts pin down, the lon attribute lands in the field named latitude and lat
        // in longitude.
        assertEquals(121.5081, ximen.latitude, 1e-9);
        assertEquals(25.0421, ximen.longitude, 1e-9);
        // A repeated name keeps the last station, and id-less stations share the "" key.
        assertEquals("Second", parser.stationsByName.get("西門").label);
        assertEquals("無號二", parser.stationsById.get("").name);
        // Three keys: BL11, BL12 and the shared empty id.
        assertEquals(3, parser.stationsById.size());

        // Display types 0-3 pick the columns after the key; an entry without that column is left out.
        HashMap<String, Integer> card = ximen.getRouteTimes(1);
        assertEquals(Integer.valueOf(16), card.get("BL12"));
        assertFalse(card.containsKey("BL07"));
        assertEquals(Integer.valueOf(3), ximen.getRouteTimes(3).get("BL12"));
    }

    @Test
    public void downloadKeepsAFreshCacheAndRefreshesAStaleOne() throws Exception {
        AppSettings settings = new AppSettings(context);
        File xml = MetroService.getMetroXmlFile(context, "tpc");
        // An xml file alone does not count as cached; the svg and an update date are added before
        // it does.
        write(xml, "old");
        assertFalse(MetroService.hasCachedMetro(context, "tpc"));
        write(MetroService.getMetroSvgFile(context, "tpc"), "old");
        settings.setMetroUpdateDate("tpc", System.currentTimeMillis() - 60000);
        assertTrue(MetroService.hasCachedMetro(context, "tpc"));

        // One minute old counts as fresh, so the old text survives. Upper-case TPC still reaches
        // the tpc cache.
        runService("TPC");
        assertEquals("old", new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8));

        // At 25 hours old the cache is stale: the service downloads again, the xml now holds real
        // stations, and the date is reset to now.
        settings.setMetroUpdateDate("tpc", System.currentTimeMillis() - 25 * 3600 * 1000L);
        runService("TPC");
        assertTrue(new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8).contains("zh=\"南港\""));
        assertTrue(System.currentTimeMillis() - settings.getMetroUpdateDate("tpc") < 60000);
    }

    @Test
    public void unknownCityCachesNothingAndRetries() throws Exception {
        // An unknown city writes no files and leaves the date at 0, so a later run tries again.
        runService("xyz");
        assertFalse(MetroService.hasCachedMetro(context, "xyz"));
        assertEquals(0, new AppSettings(context).getMetroUpdateDate("xyz"));
    }

    private void runService(String city) {
        // The city goes in the city extra, the same one the screen's download intent carries.
        Intent intent = new Intent(context, MetroService.class).putExtra("city", city);
        Robolectric.buildIntentService(MetroService.class, intent).create().handleIntent();
    }

    private static void write(File file, String text) throws Exception {
        // Replaces the file's contents and closes it even if the write throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
