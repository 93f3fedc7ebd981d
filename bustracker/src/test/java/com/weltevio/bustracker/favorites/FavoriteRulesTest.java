/*
 * Checks favourites at two levels. It drives RouteStore directly, then the favourites screen's
 * menu dialogs, and always reads the result back through a new RouteStore. describe turns the
 * stored groups into text such as "Home:100101,100102", so each assertion covers names, order and
 * ids at once. The helpers idle the main looper after every UI action, and await polls for results
 * that background loads deliver later.
 */
package com.weltevio.bustracker.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;
import com.weltevio.bustracker.R;
import com.weltevio.bustracker.ServerRule;
import com.weltevio.bustracker.activities.FavoritesActivity;
import com.weltevio.bustracker.data.RouteStore;
import com.weltevio.bustracker.data.RouteStore.StopEntry;
import com.weltevio.bustracker.data.RouteStore.StopGroup;
import com.weltevio.bustracker.models.Stop;
import com.weltevio.bustracker.widgets.StopListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The rules the favourites rest on: RouteStore's groups and stops, and the favourites screen's
 * dialogs that reorder, rename and remove them.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteRulesTest {
    /**
     * The favourites screen loads estimates from the server, so each test needs it running.
     */
    @Rule
    public final ServerRule server = new ServerRule();

    @Before
    public void runLoadsInPlace() {
        // The screen's loads run where they start, so each click's reload is done once idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Stops of the bundled data: route 307 (1001) and 紅5 (1002), path 0. */
    private static final Stop A = stop(1001, 100101, "板橋車站"), B = stop(1001, 100102, "B2"),
            C = stop(1001, 100103, "C3"), D = stop(1002, 100201, "捷運劍潭站");

    @Test
    public void storeKeepsOrderSkipsRepeatsAndRemovesById() {
        RouteStore store = store();
        // The repeated A is skipped, so Home stores 100101,100102. removeStop(1, …) then takes A
        // out of group 1, and removeStop with the unknown group 9 changes nothing.
        store.addGroup("Home", Arrays.asList(A, B, A));
        StopGroup work = store.createGroup("Work");
        store.addStop(work, D);
        store.addStop(work, C);
        store.removeStop(1, 1001, 100101);
        store.removeStop(9, 1001, 100102);

        // A new store reads what was persisted, so these changes were saved without any call to
        // save.
        RouteStore again = store();
        assertEquals("Home:100102 Work:100201,100103", describe(again.getGroups()));
        // removeGroup returns true for an existing group id, and false once that group is gone.
        assertTrue(again.removeGroup(1));
        assertFalse(again.removeGroup(1));
        assertEquals("Work:100201,100103", describe(store().getGroups()));
    }

    @Test
    public void reorderDialogsSaveTheDroppedOrderOnlyOnSubmit() {
        RouteStore store = store();
        store.addGroup("Home", Arrays.asList(A, B, C));
        store.addGroup("Work", Arrays.asList(D));
        FavoritesActivity activity = open();

        DialogFragment groups = menu(activity, R.id.menu_favorites_group_reorder);
        ((DragSortListView.DropListener) groups).drop(0, 1);
        click(groups, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Work:100201 Home:100101,100102,100103", describe(store().getGroups()));
        assertEquals("Work", tabTitle(activity, 0));

        // Tab 1 is now Home. drop(0, 2) moves 100101 to the end, giving 100102,100103,100101. The
        // second reorder is cancelled, so it is not saved.
        select(activity, 1);
        DialogFragment stops = menu(activity, R.id.menu_favorites_reorder);
        ((DragSortListView.DropListener) stops).drop(0, 2);
        click(stops, AlertDialog.BUTTON_POSITIVE);
        stops = menu(activity, R.id.menu_favorites_reorder);
        ((DragSortListView.DropListener) stops).drop(0, 1);
        click(stops, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Work:100201 Home:100102,100103,100101", describe(store().getGroups()));
    }

    @Test
    public void renameTakesANewNameButNotAnEmptyOne() {
        store().addGroup("Home", Arrays.asList(A));
        FavoritesActivity activity = open();

        DialogFragment rename = menu(activity, R.id.menu_favorites_group_rename);
        ((EditText) rename.getDialog().findViewById(R.id.edit_group)).setText("  ");
        click(rename, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Home:100101", describe(store().getGroups()));

        rename = menu(activity, R.id.menu_favorites_group_rename);
        ((EditText) rename.getDialog().findViewById(R.id.edit_group)).setText("Office");
        click(rename, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Office:100101", describe(store().getGroups()));
    }

    @Test
    public void removalsTakeTheGroupOnShowAfterGroupsMoved() {
        RouteStore store = store();
        store.addGroup("Home", Arrays.asList(A));
        store.addGroup("Work", Arrays.asList(B, C));
        // Moving Home behind Work and saving leaves tab 0 as Work with id 2, so a removal must
        // find the group by id, not by tab position.
        store.getGroups().add(store.getGroups().remove(0));
        store.save();
        FavoritesActivity activity = open();

        // The first tab is Work (id 2): its first stop's "remove from favorites" action.
        StopListView list = (StopListView) ((android.view.ViewGroup) activity.findViewById(R.id.view_pager)).getChildAt(0);
        // Tapping the first stop opens the action dialog. Item 1 is removal, which asks for
        // confirmation in a second dialog.
        list.performItemClick(null, 0, 0);
        idle();
        ListView actions = (ListView) dialog(activity, "fragment_dialog_action").getDialog().findViewById(R.id.list_view);
        actions.performItemClick(null, 1, 1);
        idle();
        click(dialog(activity, "fragment_dialog_removefavorite"), AlertDialog.BUTTON_POSITIVE);
        // Only Work lost 100102, and the group menu below then removes Work itself, the group on
        // show.
        assertEquals("Work:100103 Home:100101", describe(store().getGroups()));

        click(menu(activity, R.id.menu_favorites_group_remove), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Home:100101", describe(store().getGroups()));
    }

    @Test
    public void aSavedStopTheRouteNoLongerHasMovesToTheStopOfItsName() {
        // The first entry ends up as 100103 and keeps its place before D.
        store().addGroup("Home", Arrays.asList(stop(1001, 100199, "臺北車站"), D));
        // Not in the route's data any more: the server gives it no estimate (STOP_CHANGED).
        open();
        // The replacement arrives from a background thread, so the test polls until the stored id
        // is no longer 100199.
        await(() -> store().getGroups().get(0).stops.get(0).dir != 100199);
        assertEquals("Home:100103,100201", describe(store().getGroups()));
    }

    /**
     * describe prints each entry's dir field, which holds the id passed here as the stop id.
     */
    static Stop stop(int route, int id, String name) {
        return Stop.create("", route, "r" + route, 0, "d", id, name, 0, 0, 0);
    }

    private static RouteStore store() {
        return new RouteStore(RuntimeEnvironment.getApplication());
    }

    private static String describe(List<StopGroup> groups) {
        List<String> out = new ArrayList<>();
        for (StopGroup group : groups) {
            List<String> ids = new ArrayList<>();
            for (StopEntry entry : group.stops) {
                ids.add(String.valueOf(entry.dir));
            }
            out.add(group.name + ":" + String.join(",", ids));
        }
        return String.join(" ", out);
    }

    private static FavoritesActivity open() {
        // setup runs the activity through create, start and resume. idle then lets its first loads
        // finish.
        FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        idle();
        return activity;
    }

    static String tabTitle(Activity activity, int index) {
        return String.valueOf(((android.support.design.widget.TabLayout) activity.findViewById(R.id.tabs)).getTabAt(index).getText());
    }

    private static void select(Activity activity, int index) {
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(index);
        idle();
    }

    private static DialogFragment menu(FavoritesActivity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
        // The dialog just opened is taken to be the last fragment the activity's fragment manager
        // holds.
        List<?> fragments = activity.getSupportFragmentManager().getFragments();
        return (DialogFragment) fragments.get(fragments.size() - 1);
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void click(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 5 s, idling the screen, for what the background threads bring. */
    static void await(Callable<Boolean> done) {
        try {
            // 100 rounds of 50 ms give up to 5 s. If done never returns true, the method returns
            // quietly and the caller's assertion fails.
            for (int i = 0; i < 100 && !done.call(); i++) {
                Thread.sleep(50);
                idle();
            }
        } catch (Exception e) {
            // An exception from done, or an interrupted sleep, is rethrown unchecked so the test
            // fails with its cause.
            throw new IllegalStateException(e);
        }
    }
}
