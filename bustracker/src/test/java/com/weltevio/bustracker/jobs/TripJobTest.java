/*
 * Opens the trip tool from the dashboard's button_3 and checks its region pages and line rows,
 * then what happens when the user leaves while the lines are still loading, and finally how
 * RegionParser maps XML onto RouteCollection objects. The activity's regions arrive after a load,
 * so checks wait with Await.until, or with a sleep followed by idling the main looper.
 */
package com.weltevio.bustracker.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.ServerRule;
import com.weltevio.bustracker.activities.TripActivity;
import com.weltevio.bustracker.activities.base.DashboardActivity;
import com.weltevio.bustracker.models.RouteCollection;
import com.weltevio.bustracker.parse.RegionParser;
import com.weltevio.bustracker.util.DownloadUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TripJobTest {
    /**
     * JUnit applies ServerRule around every test in this class.
     */
    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void tripToolShowsTheLinesOfEachRegion() throws Exception {
        DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);
        dashboard.findViewById(R.id.button_3).performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        TripActivity trip = Robolectric.buildActivity(TripActivity.class, intent).setup().get();
        ViewPager pager = trip.findViewById(R.id.view_pager);
        // Two region pages and a list view mean the load has finished and the first page is drawn.
        Await.until(() -> pager.getAdapter().getCount() == 2 && trip.findViewById(R.id.list_view) != null);

        assertEquals("北部", pager.getAdapter().getPageTitle(0));
        assertEquals("跨區", pager.getAdapter().getPageTitle(1));
        ListView lines = trip.findViewById(R.id.list_view);
        // The first region, 北部, lists three lines.
        assertEquals(3, lines.getAdapter().getCount());
        // 紅5 of the bus data, 6.2 km along its stops 捷運劍潭站 - 士林官邸 - 陽明山.
        View first = lines.getAdapter().getView(0, null, lines);
        // The title joins the line name with its first and last stop.
        assertEquals("紅5 捷運劍潭站－陽明山", ((TextView) first.findViewById(R.id.text_title)).getText().toString());
        assertEquals("6.2 km", ((TextView) first.findViewById(R.id.text_description)).getText().toString());
        // A line without a ticket or timetable page shows no such button.
        View minibus = lines.getAdapter().getView(1, null, lines);
        assertEquals(View.GONE, minibus.findViewById(R.id.text_ticket).getVisibility());
        assertEquals(View.GONE, minibus.findViewById(R.id.text_time).getVisibility());
        assertEquals(View.VISIBLE, minibus.findViewById(R.id.text_bus).getVisibility());
    }

    @Test
    public void tripLinesLoadOnReturnAfterLeavingDuringTheLoad() throws Exception {
        // Built without an intent and taken straight through setup, so the load starts on create.
        ActivityController<TripActivity> controller = Robolectric.buildActivity(TripActivity.class).setup();
        TripActivity trip = controller.get();
        // The user leaves at once; the load started on opening ends while away.
        controller.pause();
        Thread.sleep(1000);
        // Idling while paused delivers the finished load to the paused activity; the resume must
        // then show it.
        shadowOf(Looper.getMainLooper()).idle();
        controller.resume();

        ViewPager pager = trip.findViewById(R.id.view_pager);
        Await.until(() -> pager.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // Pager shown and spinner hidden: the load's result wasn't lost while paused.
        assertEquals(View.GONE, trip.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void regionParserAttachesLinesToTheLatestRegion() throws Exception {
        RegionParser parser = new RegionParser();
        // Each line belongs to the region element enclosing it.
        DownloadUtils.parseXml(parser, new ByteArrayInputStream(("<regions><region id=\"a\" nm=\"A\">"
                + "<line id=\"1\" nm=\"L1\" ct=\"X,Y\" rk=\"7\"><attr key=\"k\" value=\"v\"/></line></region>"
                + "<region id=\"b\" nm=\"B\"><line id=\"2\" nm=\"L2\"/></region></regions>").getBytes(StandardCharsets.UTF_8)));

        assertEquals(2, parser.regions.size());
        RouteCollection a = parser.regions.get(0);
        assertEquals(1, a.routes.size());
        // rk fills count, and ct, split on commas, gives two entries.
        assertEquals(7, a.routes.get(0).count);
        assertEquals(2, a.routes.get(0).stopIds.length);
        // attr children become key and value extras on their line.
        assertEquals("v", a.routes.get(0).extras.get("k"));
        // A line without cities or route key: one empty city, key -1, empty links.
        assertEquals(1, parser.regions.get(1).routes.get(0).stopIds.length);
        assertEquals(-1, parser.regions.get(1).routes.get(0).count);
        assertEquals("", parser.regions.get(1).routes.get(0).origin);
    }
}
