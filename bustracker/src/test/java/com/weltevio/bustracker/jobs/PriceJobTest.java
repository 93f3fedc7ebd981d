/*
 * Checks the fare tool. The screen loads routes and fares from the ServerRule server, fills its
 * spinners and list, and maps fare numbers to text. The static helpers download the fare file,
 * skip a repeat download until the last_update preference allows it, and look up fares for a
 * route. Loading runs off the main thread and reaches the views only when the main looper runs, so
 * the UI test polls with waitFor and reads each row's texts with row.
 */
package com.weltevio.bustracker.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.ServerRule;
import com.weltevio.bustracker.activities.PriceActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PriceJobTest {
    /**
     * A server per test method; the web-page check shows the app builds its addresses from the
     * bustracker.server system property.
     */
    @Rule
    public final ServerRule server = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void faresFromTheChosenStopOfRoute307() throws Exception {
        // The tool shows on Taichung builds only, so the screen is opened directly.
        PriceActivity activity = Robolectric.buildActivity(PriceActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        // The layout becomes visible only after the route data has loaded.
        waitFor(() -> activity.findViewById(R.id.linear_layout).getVisibility() == View.VISIBLE);
        ((Spinner) activity.findViewById(R.id.spinner_ranges)).setSelection(3);
        // Fares arrive asynchronously after the range changes, so the test waits for the list to
        // reach six rows.
        waitFor(() -> list.getAdapter().getCount() == 6);
        // With no route picked by the test, the spinner shows route 307 with its end points.
        assertEquals("307 : 板橋－撫遠街", ((Spinner) activity.findViewById(R.id.spinner_routes)).getSelectedItem());

        // From 板橋車站: 捷運西門站 lies 5.4 km on (25, card free), 市政府 11.4 km (30, card 10).
        assertEquals(Arrays.asList("捷運西門站", "25元", "13元", "免費", "免費"), row(list, 1));
        assertEquals(Arrays.asList("市政府", "30元", "15元", "10元", "5元"), row(list, 4));
        ((Spinner) activity.findViewById(R.id.spinner_departure_stops)).setSelection(2);
        // Waits on row 0 because the fares reload asynchronously.
        waitFor(() -> row(list, 0).get(1).equals("未經過"));
        assertEquals(Arrays.asList("捷運西門站", "未經過", "未經過", "未經過", "未經過"), row(list, 1));

        // The fare web page is reached through the server setting, never the fixed address.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_price_web));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(System.getProperty("bustracker.server") + "/117.56.10.196/ibus/TicketPrice.aspx", web.getDataString());
    }

    /**
     * Inflates a fresh view for the row and returns the texts of its TextViews in depth-first
     * child order.
     */
    private static List<String> row(ListView list, int index) {
        List<String> texts = new ArrayList<>();
        collect(list.getAdapter().getView(index, null, list), texts);
        return texts;
    }

    /**
     * Recurses through view groups and collects only TextView texts; other leaf views add nothing.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Polls at most 100 times, 50 ms apart, for about five seconds in all. The main looper is
     * idled after each sleep so posted results reach the views, and the final assertTrue fails the
     * test if the condition never held.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void faresReadAsTextAndRoutesOrderByNumber() {
        // Each of the four prices takes a different special case, so one assertion covers every
        // branch of the text mapping.
        PriceActivity.Fare fare = new PriceActivity.Fare();
        fare.price1 = 25;
        fare.price2 = 0;
        fare.price3 = -1;
        fare.price4 = -2;
        assertEquals(Arrays.asList("25元", "免費", "ERROR", "未經過"),
                Arrays.asList(fare.getPrice1Text(), fare.getPrice2Text(), fare.getPrice3Text(), fare.getPrice4Text()));

        List<PriceActivity.Route2> routes = new ArrayList<>();
        for (String name : new String[] {"307", "紅5", "12", "1610", "藍15"}) {
            PriceActivity.Route2 route = new PriceActivity.Route2();
            route.routeName = name;
            routes.add(route);
        }
        // Route2 sorts numeric names by value ahead of other names, so 1610 follows 307 even
        // though it comes before 307 as text.
        Collections.sort(routes);
        List<String> names = new ArrayList<>();
        for (PriceActivity.Route2 route : routes) {
            names.add(route.routeName);
        }
        // Numbers by value, names by text.
        assertEquals(Arrays.asList("12", "307", "1610", "紅5", "藍15"), names);
    }

    @Test
    public void fareDataIsFetchedAtMostOnceADayAndUnknownRoutesHaveNoFares() throws Exception {
        // The first download writes tcc_prices_v2.mp3 in the app's file directory; its size is
        // kept to compare after the forced reload.
        PriceActivity.downloadPriceData(context);
        File data = context.getFileStreamPath("tcc_prices_v2.mp3");
        long size = data.length();
        List<PriceActivity.Route2> routes = PriceActivity.loadRoutes(context);
        // The first loaded route starts at 板橋車站 and has six stops.
        assertEquals("板橋車站", routes.get(0).stops[0]);
        assertEquals(6, routes.get(0).stops.length);

        // The file is replaced by an empty one; the second download on the same day must leave it
        // empty, which shows no fetch happened.
        assertTrue(data.delete() && data.createNewFile());
        PriceActivity.downloadPriceData(context);
        assertEquals(0, data.length());
        // Setting last_update to 0 makes the last fetch look old, so the next call downloads again
        // and the original size returns.
        context.getSharedPreferences("tcc_prices_v2", Context.MODE_PRIVATE).edit().putLong("last_update", 0).commit();
        PriceActivity.downloadPriceData(context);
        assertEquals(size, data.length());

        PriceActivity.Route2 unknown = new PriceActivity.Route2();
        unknown.routeId = "999";
        // A route id with no fares gives an empty list, not an exception.
        assertEquals(0, PriceActivity.loadPrices(context, unknown, 3, 0).size());
    }
}
