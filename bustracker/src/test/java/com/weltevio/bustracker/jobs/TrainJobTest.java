/*
 * Exercises the train tool end to end: the dashboard's button_4 opens TrainActivity, whose pager
 * holds one timetable page per station, a tap on a departure opens the train's stop dialog, and
 * the station picker moves the pager. TimetableFragment is also hosted alone in a bare
 * FragmentActivity, once for a station with no timetable and once for a timetable that finishes
 * loading while the host is paused. The other tests feed XML to the station, train and timetable
 * handlers and call TrainCache's static helpers for file age, days and short names. Loads finish
 * off the main thread, so checks wait through Await.until, sleeps and idling the main looper.
 */
package com.weltevio.bustracker.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.ServerRule;
import com.weltevio.bustracker.activities.TrainActivity;
import com.weltevio.bustracker.activities.base.DashboardActivity;
import com.weltevio.bustracker.data.TrainCache;
import com.weltevio.bustracker.fragments.TimetableFragment;
import com.weltevio.bustracker.models.Announcement;
import com.weltevio.bustracker.models.RouteRef;
import com.weltevio.bustracker.models.Timetable;
import com.weltevio.bustracker.parse.StationDataHandler;
import com.weltevio.bustracker.parse.TimetableDataHandler;
import com.weltevio.bustracker.parse.TrainDataHandler;
import com.weltevio.bustracker.util.DownloadUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TrainJobTest {
    /**
     * JUnit applies ServerRule around every test in this class.
     */
    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void trainToolShowsStationTimetablesAndATrainsStops() throws Exception {
        DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);
        dashboard.findViewById(R.id.button_4).performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        TrainActivity train = Robolectric.buildActivity(TrainActivity.class, intent).setup().get();
        ViewPager pager = train.findViewById(R.id.view_pager);
        // Six station pages and a visible departure list mean the stations and the first page's
        // timetable have both loaded.
        Await.until(() -> pager.getAdapter().getCount() == 6 && train.findViewById(R.id.list_view) != null
                && train.findViewById(R.id.list_view).getVisibility() == View.VISIBLE);

        // No position known: the stations in line order, 南港 first, heading towards 樹林.
        assertEquals("南港", pager.getAdapter().getPageTitle(0));
        assertEquals("往樹林", ((TextView) train.findViewById(R.id.text_dir0)).getText().toString());
        ListView departures = train.findViewById(R.id.list_view);
        // The list holds Timetable items in order of departure time.
        Timetable first = (Timetable) departures.getAdapter().getItem(0);
        assertEquals("1101", first.code);
        assertEquals("05:50", TrainCache.formatTime(first.depTime));
        // Departure times carry today's date, compared through the formatted day.
        assertEquals(TrainCache.formatDay(new Date()), TrainCache.formatDay(first.depTime));
        // The express 101 leaves at 06:40, between the locals 1103 (06:20) and 1105 (06:50).
        assertEquals("101", ((Timetable) departures.getAdapter().getItem(2)).code);

        // getView builds a row to click; the click opens the train dialog, which only appears once
        // the main looper has run.
        departures.performItemClick(departures.getAdapter().getView(0, null, departures), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) train.getSupportFragmentManager()
                .findFragmentByTag("fragment_dialog_train")).getDialog();
        ListView stops = dialog.findViewById(R.id.list_view);
        // The train's stops load separately, so the adapter is awaited before counting.
        Await.until(() -> stops.getAdapter() != null);
        // The title is the code, then in brackets the train type and its first and last stations.
        assertEquals("1101 (區間車 南港 → 樹林)", ((TextView) dialog.findViewById(R.id.text_name)).getText().toString());
        assertEquals(6, stops.getAdapter().getCount());
        View row = stops.getAdapter().getView(0, null, stops);
        assertEquals("南港", ((TextView) row.findViewById(R.id.text_stationame)).getText().toString());
        assertEquals("05:50", ((TextView) row.findViewById(R.id.text_deptime)).getText().toString());

        // Stations by region: 新北市's first station, 板橋, turns the pages to its own.
        train.onOptionsItemSelected(shadowOf(train).getOptionsMenu().findItem(R.id.menu_train_select_station));
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView regions = ((DialogFragment) train.getSupportFragmentManager()
                .findFragmentByTag("fragment_station_picker")).getDialog().findViewById(R.id.list_view);
        // With group 0 collapsed and group 1 expanded, flat position 0 is group 0's header, 1 is
        // group 1's header and 2 is group 1's first station.
        regions.expandGroup(1);
        regions.performItemClick(null, 2, 0);
        assertEquals("板橋", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
    }

    @Test
    public void unknownStationIsAskedForOnce() throws Exception {
        // A bare FragmentActivity hosts the fragment, so only the fragment's own load runs.
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        TimetableFragment fragment = TimetableFragment.newInstance(new Date(), "9999", "?", "", "");
        // commitNow attaches the fragment synchronously, so its view exists when the checks run.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The sleep gives the background load time to end; idling the looper then delivers its
        // result to the view.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();

        // No timetable for the station: the empty-list text shows in place of the spinner.
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.text_view).getVisibility());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.progress_bar).getVisibility());
        // The stand-in knows no station 9999 (404): no retry every second, no temp file left behind,
        // nothing cached or listed.
        assertEquals(0, host.getCacheDir().list((dir, name) -> name.startsWith("timetable")).length);
        assertTrue(!TrainCache.getTrainFile(host, TrainCache.formatDay(new Date()), "9999").exists());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.list_view).getVisibility());
    }

    @Test
    public void timetableThatArrivedWhileAwayIsListedOnReturn() throws Exception {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        TimetableFragment fragment = TimetableFragment.newInstance(new Date(), "1010", "南港", "往樹林", "");
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The user leaves as the timetable of 南港 comes in, then comes back.
        Thread.sleep(1500);
        // Pausing and resuming the host is the leave and return; a result delivered while paused
        // must still be listed.
        host.pause().resume();

        ListView departures = fragment.getView().findViewById(R.id.list_view);
        // The list only becomes visible once the timetable has been applied after the resume.
        Await.until(() -> departures.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.progress_bar).getVisibility());
        assertEquals("1101", ((Timetable) departures.getAdapter().getItem(0)).code);
    }

    @Test
    public void stationDataLinksRegionsToTheirStationsAtTheEnd() throws Exception {
        StationDataHandler handler = new StationDataHandler();
        // The region lists station ids separated by @ and comes before the stations it names, so
        // linking has to wait until the document ends.
        DownloadUtils.parseXml(handler, xml("<data><region regionId=\"r\" name=\"R\" stations=\"2@1@9\"/>"
                + "<type typeId=\"local\" name=\"區間車\" color=\"#FF0000\"/>"
                + "<station stationId=\"1\" name=\"A\" level=\"3\" longitude=\"121.5\" latitude=\"25.0\" dir0=\"往B\"/>"
                + "<station stationId=\"2\" name=\"B\"/></data>"));

        // Region before its stations, listed order kept, unknown id 9 left out.
        assertEquals(2, handler.regions.get(0).stops.size());
        assertEquals("B", handler.regions.get(0).stops.get(0).name);
        // The type's #FF0000 colour is kept as a full ARGB int, 0xFFFF0000, in the sequence field.
        assertEquals(0xFFFF0000, handler.transportTypes.get("local").sequence);
        // longitude fills latitude, dir0 fills code, and an absent address stays null.
        assertEquals(121.5, handler.stations.get(0).latitude, 0);
        assertEquals("往B", handler.stations.get(0).code);
        assertNull(handler.stations.get(0).address);
    }

    @Test
    public void trainAndTimetableParsersReadTheirTimes() throws Exception {
        TrainDataHandler train = new TrainDataHandler();
        // The first train's schedule has no times; the second has a 12-digit minute time for
        // arrival and an unreadable departure.
        DownloadUtils.parseXml(train, xml("<t><train trainId=\"1\" code=\"A\"><schedule stationId=\"s\"/></train>"
                + "<train trainId=\"2\" code=\"B\" description=\"D\"><schedule stationId=\"x\" arrTime=\"202601020304\""
                + " depTime=\"bad\"/></train></t>"));
        TimetableDataHandler timetables = new TimetableDataHandler();
        // The same handler parses two documents in turn.
        DownloadUtils.parseXml(timetables, xml("<t><timetable trainId=\"1\" direction=\"1\" depTime=\"202601020304\"/></t>"));
        DownloadUtils.parseXml(timetables, xml("<t><timetable trainId=\"2\"/></t>"));

        // Only the last train is kept, with its own stops; an unreadable time is the epoch.
        Announcement last = train.train;
        // The display title is the code followed by the description in brackets.
        assertEquals("B (D)", last.getDisplayTitle());
        assertEquals(1, last.periods.size());
        // arrTime becomes the period's start, read with TrainCache.newMinuteFormat and formatted
        // back unchanged.
        assertEquals("202601020304", TrainCache.newMinuteFormat().format(last.periods.get(0).start));
        // The unreadable depTime gives an end at time 0.
        assertEquals(0, last.periods.get(0).end.getTime());
        // A second document adds to the first one's timetables.
        assertEquals(2, timetables.timetables.size());
        // formatTime shows hour and minute, the last four digits of the 12-digit time.
        assertEquals("03:04", TrainCache.formatTime(timetables.timetables.get(0).depTime));
    }

    @Test
    public void trainCacheRules() throws Exception {
        // Cached train files sit in files/trains, named by day, station and language.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "trains");
        dir.mkdirs();
        File old = new File(dir, "20000101_1010_zh.xml");
        File today = new File(dir, TrainCache.formatDay(new Date()) + "_1010_zh.xml");
        File undated = new File(dir, "timetable_note.xml");
        for (File file : new File[] {old, today, undated}) {
            assertTrue(file.createNewFile());
        }
        // Only files whose name starts with a past day are removed; a name without a day is left
        // alone.
        TrainCache.purgeOldFiles(RuntimeEnvironment.getApplication(), false);
        assertTrue(!old.exists() && today.exists() && undated.exists());
        assertTrue(TrainCache.isFresh(today));
        // Moving the modification time back 2 hours, 7 200 000 ms, makes the file stale.
        assertTrue(today.setLastModified(System.currentTimeMillis() - 2 * 3600000));
        assertTrue(!TrainCache.isFresh(today) && !TrainCache.isFresh(old));

        // colorsById is static, so it is filled just for this check and set back to null
        // afterwards.
        TrainCache.colorsById = new HashMap<>();
        RouteRef local = new RouteRef();
        local.name = "Local";
        TrainCache.colorsById.put("local", local);
        // A known id gives its name shortened, true keeping one letter and false two; an unknown
        // id comes back unchanged.
        assertEquals("L", TrainCache.shortName("local", true));
        assertEquals("Lo", TrainCache.shortName("local", false));
        assertEquals("express", TrainCache.shortName("express", true));
        TrainCache.colorsById = null;
    }

    /**
     * UTF-8 so Chinese station and type names parse as written.
     */
    private static InputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
