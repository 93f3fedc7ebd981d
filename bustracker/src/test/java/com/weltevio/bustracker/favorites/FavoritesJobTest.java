/*
 * Drives the favourites flow end to end under Robolectric. A route screen is opened and stops are
 * saved through its stop-action and add-favourite dialogs, then the favourites screen is opened
 * and read back. Both tests wait on the route and favourites loads with the shared await and idle
 * helpers, because the lists fill only after the data arrives. The first test checks the tab
 * titles, the saved stop's row texts, and that its estimate agrees with BusData's own arrival
 * computation. The second checks that one stop saved into a new group gives exactly one tab.
 */
package com.weltevio.bustracker.favorites;

import static com.weltevio.bustracker.favorites.FavoriteRulesTest.await;
import static com.weltevio.bustracker.favorites.FavoriteRulesTest.idle;
import static com.weltevio.bustracker.favorites.FavoriteRulesTest.tabTitle;
import static org.junit.Assert.assertEquals;
import static com.weltevio.bustracker.tracker.RouteTrackerTest.assertNear;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.ServerRule;
import com.weltevio.bustracker.activities.FavoritesActivity;
import com.weltevio.bustracker.activities.RouteActivity;
import com.weltevio.bustracker.activities.base.DashboardActivity;
import com.weltevio.bustracker.models.ArrivalInfo;
import com.weltevio.bustracker.widgets.StopListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import transit.server.BusData;

/**
 * The favourites job: stops added from a route's stop actions, to the default group and to a new
 * one, show in the favourites, opened from the dashboard, with their estimates from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesJobTest {
    /**
     * Set up around every test, so the route and favourites screens have a server to load from.
     */
    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void stopsAddedFromARouteShowInTheirGroupsWithTheirEstimates() {
        // The route key 1001 is the same one passed to BusData.route at the end of the test, so
        // the estimate comparison refers to this route.
        Intent route = new Intent().putExtra("routeKey", 1001).putExtra("routeName", "307");
        RouteActivity routeActivity = Robolectric.buildActivity(RouteActivity.class, route).setup().get();
        // Once the pager has a child, the first page's stop list exists, which addFavorite reads
        // through getChildAt(0).
        await(() -> ((ViewGroup) routeActivity.findViewById(R.id.view_pager)).getChildCount() > 0);
        // An empty group name keeps position 2 in the default group, while position 0 goes into a
        // new group named Work.
        addFavorite(routeActivity, 2, "");
        addFavorite(routeActivity, 0, "Work");

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.findViewById(R.id.button_favorites).performClick();
        // The dashboard click only starts an intent, which the shadow records; the favourites
        // screen is then built from that captured intent, since Robolectric does not launch it by
        // itself.
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        FavoritesActivity favorites = (FavoritesActivity) Robolectric.buildActivity(FavoritesActivity.class, next).setup().get();
        // Until the progress bar is hidden, the pager may hold no pages yet.
        await(() -> favorites.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        StopListView list = (StopListView) ((ViewGroup) favorites.findViewById(R.id.view_pager)).getChildAt(0);
        // Waits until the first row holds a non-negative remainingSeconds, the value compared with
        // BusData at the end.
        await(() -> ((ArrivalInfo) list.getItemAtPosition(0)).remainingSeconds >= 0);

        // Tabs follow group order: the default group first, then the group created by the second
        // addFavorite.
        assertEquals("預設群組", tabTitle(favorites, 0));
        assertEquals("Work", tabTitle(favorites, 1));
        // Only the stop at position 2 went to the default group, so its list holds one entry.
        assertEquals(1, list.getCount());
        ArrivalInfo info = (ArrivalInfo) list.getItemAtPosition(0);
        assertEquals(100103, info.getStop().dir);
        View row = list.getChildAt(0);
        assertEquals("臺北車站", ((TextView) row.findViewById(R.id.text_stopname)).getText().toString());
        // The estimate cell must show the ArrivalInfo's own text, unchanged.
        assertEquals(info.text, ((TextView) row.findViewById(R.id.text_estimate)).getText().toString());
        BusData data = BusData.load();
        // Sequence 2 is the position saved to the default group; assertNear is used rather than an
        // exact check because the app and this line compute with different moments of now.
        assertNear(BusData.secondsToArrival(data.route(1001), 2, System.currentTimeMillis() / 1000),
                info.remainingSeconds);
    }

    @Test
    public void aStopSavedIntoANewGroupFirstOpensThatGroupAlone() {
        RouteActivity routeActivity = Robolectric.buildActivity(RouteActivity.class,
                new Intent().putExtra("routeKey", 1002).putExtra("routeName", "紅5")).setup().get();
        await(() -> ((ViewGroup) routeActivity.findViewById(R.id.view_pager)).getChildCount() > 0);
        // Only one stop is saved, into the new group, so nothing goes to the default group in this
        // test.
        addFavorite(routeActivity, 1, "上山");

        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        await(() -> favorites.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        TabLayout tabs = (TabLayout) favorites.findViewById(R.id.tabs);
        // A single tab is expected, and it is the new group's.
        assertEquals(1, tabs.getTabCount());
        assertEquals("上山", tabTitle(favorites, 0));
        assertEquals(1, ((StopListView) ((ViewGroup) favorites.findViewById(R.id.view_pager)).getChildAt(0)).getCount());
    }

    /** The route's stop at position: its "add to favorites" action, into a new group when named. */
    private static void addFavorite(RouteActivity activity, int position, String newGroup) {
        // Reads the first page of the route's pager, so the caller must already have awaited that
        // page.
        StopListView stops = (StopListView) ((ViewGroup) activity.findViewById(R.id.view_pager)).getChildAt(0);
        // The tap opens the stop-action dialog; idle lets the fragment transaction commit so
        // findFragmentByTag can find it.
        stops.performItemClick(null, position, position);
        idle();
        DialogFragment actions = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_dialog_action");
        ((ListView) actions.getDialog().findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        // Row 0 of the action list is the add-to-favourites action, whose dialog is looked up
        // next.
        idle();
        DialogFragment add = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_dialog_addfavorite");
        ((EditText) add.getDialog().findViewById(R.id.edit_group)).setText(newGroup);
        ((AlertDialog) add.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An empty name saves into the default group and a non-empty one into a new group of that
        // name; idle lets the save finish before the caller goes on.
        idle();
    }
}
