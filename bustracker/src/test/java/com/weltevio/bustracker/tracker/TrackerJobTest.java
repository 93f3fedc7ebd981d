/*
 * Tests the tracker screen through its dialogs, with ServerRule's server running. add() selects
 * the add menu item, fills the tracker dialog and confirms it. action() taps a row and then an
 * entry of that row's action dialog. text() inflates a row from the adapter to read one field.
 * Each UI step is followed by idling the main looper, so dialog fragments show and handlers run
 * before the next lookup. The tests cover the server's answer for a real plate and an unknown one,
 * editing and removing through the action dialog as stored by BusStore, and the action dialog
 * coming back after recreate().
 */
package com.weltevio.bustracker.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.ServerRule;
import com.weltevio.bustracker.activities.TrackerActivity;
import com.weltevio.bustracker.activities.base.DashboardActivity;
import com.weltevio.bustracker.data.BusStore;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import transit.server.BusData;

/**
 * The tracker job: a bus added on the tracker screen, opened from the dashboard, shows the route,
 * path and stop the server has it on; a plate the server does not know shows the bus offline.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerJobTest {
    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void trackedBusShowsItsRouteAndStopAndAnUnknownPlateShowsOffline() throws Exception {
        // Loads the same data the server answers from; the first bus on path 0 at the current time
        // gives the plate the tracker is asked about.
        BusData.Route route = BusData.load().route(1001);
        BusData.Path path = route.path(0);
        BusData.Bus bus = BusData.buses(route, path, System.currentTimeMillis() / 1000).get(0);

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Button 5 queues the tracker screen's intent, which the test builds into TrackerActivity
        // itself since Robolectric launches nothing.
        dashboard.findViewById(R.id.button_5).performClick();
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        TrackerActivity activity = (TrackerActivity) Robolectric.buildActivity(TrackerActivity.class, next).setup().get();
        add(activity, "To work", bus.plate());
        add(activity, "Typo", "XYZ-0000");

        ListView list = (ListView) activity.findViewById(R.id.list_view);
        // Waits at most 5 s while either row's route text is still its initial text; on timeout
        // the asserts below fail.
        for (int i = 0; i < 100 && (text(list, 0, R.id.text_route).equals("讀取中") || text(list, 1, R.id.text_route).equals("讀取中")); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("To work", text(list, 0, R.id.text_alias));
        assertEquals(bus.plate(), text(list, 0, R.id.text_busid));
        assertEquals(route.name + " - " + path.name, text(list, 0, R.id.text_route));
        // The bus's stop and the one after it are both accepted, the latter clamped to the path's
        // last stop, since time passes between computing the bus and the server's answer.
        List<String> stops = Arrays.asList(path.stops.get(bus.stopIndex).name,
                path.stops.get(Math.min(bus.stopIndex + 1, path.stops.size() - 1)).name);
        assertTrue(text(list, 0, R.id.text_stop), stops.contains(text(list, 0, R.id.text_stop)));
        assertEquals("公車離線", text(list, 1, R.id.text_route));
    }

    @Test
    public void aTrackerIsEditedAndRemovedByItsPlate() {
        TrackerActivity activity = Robolectric.buildActivity(TrackerActivity.class).setup().get();
        add(activity, "Home", "001-0001");
        add(activity, "Work", "001-0002");
        ListView list = (ListView) activity.findViewById(R.id.list_view);

        // Row 1, action 0 opens the edit dialog for the second tracker with its plate filled in.
        // The alias is changed and saved, and then row 0, action 1 removes the first tracker,
        // leaving one.
        action(activity, list, 1, 0);
        DialogFragment edit = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_dialog_tracker");
        assertEquals("001-0002", ((EditText) edit.getDialog().findViewById(R.id.edit_busid)).getText().toString());
        ((EditText) edit.getDialog().findViewById(R.id.edit_alias)).setText("Office");
        ((AlertDialog) edit.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        action(activity, list, 0, 1);

        List<BusTracker> stored = new BusStore(activity).getBuses();
        assertEquals(1, stored.size());
        // The stored entry's getRouteId is checked against the alias and getUrl against the plate.
        assertEquals("Office", stored.get(0).getRouteId());
        assertEquals("001-0002", stored.get(0).getUrl());
        assertEquals("Office", text(list, 0, R.id.text_alias));
    }

    @Test
    public void theActionDialogOfATrackerComesBackAfterARotation() {
        ActivityController<TrackerActivity> controller = Robolectric.buildActivity(TrackerActivity.class).setup();
        add(controller.get(), "Home", "001-0001");
        ((ListView) controller.get().findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // recreate() destroys and rebuilds the activity; the dialog fragment must be restored by
        // the fragment manager with the plate as its title.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment actions = (DialogFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("fragment_dialog_action");
        // The title view is looked up by the appcompat alert title id.
        TextView title = actions.getDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("001-0001", title.getText().toString());
    }

    /** Taps the row and the action at position in the row's action dialog. */
    private static void action(TrackerActivity activity, ListView list, int row, int position) {
        list.performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment actions = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_dialog_action");
        ((ListView) actions.getDialog().findViewById(R.id.list_view)).performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void add(TrackerActivity activity, String alias, String plate) {
        // Calls onOptionsItemSelected directly with a RoboMenuItem, without going through an
        // inflated menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_tracker_add));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_dialog_tracker");
        ((EditText) dialog.getDialog().findViewById(R.id.edit_alias)).setText(alias);
        ((EditText) dialog.getDialog().findViewById(R.id.edit_busid)).setText(plate);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted, so the new tracker is in the list before the next
        // call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(ListView list, int row, int id) {
        // A null convertView makes the adapter inflate a fresh row from its current data, not the
        // row on screen.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }
}
