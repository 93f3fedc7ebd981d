/*
 * Covers the dashboard's backup tool and BackupManager directly. The UI test seeds one stop in a
 * group, passes the storage-permission step, and then drives backup, restore from a listed file
 * and import from a picked file. Before each restore or import it removes the stop, and afterwards
 * it checks the stop came back. The second test backs up favourites, trackers and places, deletes
 * them all and restores them. It then restores a hand-written file with an empty place section to
 * show the place history is left unchanged. Stores are always read through fresh instances, so the
 * checks see what was persisted rather than one object's memory.
 */
package com.weltevio.bustracker.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.base.DashboardActivity;
import com.weltevio.bustracker.data.BackupManager;
import com.weltevio.bustracker.data.BusStore;
import com.weltevio.bustracker.data.PlaceStore;
import com.weltevio.bustracker.data.RouteStore;
import com.weltevio.bustracker.models.Place;
import com.weltevio.bustracker.models.Stop;
import com.weltevio.bustracker.tracker.BusTracker;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Backup, restore and import from the dashboard's backup tool (its export is the share job's):
 * favourites written to a file and read back; BackupManager's round trip.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The 12 and 5 here reappear in removeStop(1, 12, 5), which removes this stop from group 1.
     */
    private static final Stop STOP = Stop.create("", 12, "307", 1, "Banqiao", 5, "Taipei Main", 0, 121.517, 25.046);

    /**
     * Assigned by the first test before backupAction is called; the second test never uses it.
     */
    private DashboardActivity dashboard;

    /** Taps the backup tool and then the action at the given row of its list. */
    private void backupAction(int row) {
        // Assumes the storage permission is already granted; without it the tap shows no action
        // dialog. The row's own adapter view is passed as the clicked view.
        dashboard.findViewById(R.id.button_6).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment actions = (DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("fragment_dialog_action");
        ListView list = (ListView) actions.getDialog().findViewById(R.id.list_view);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int rowOf(ListView list, String text) {
        // Returns the first row whose text_view shows exactly the given text, or -1 when none
        // does.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text_view);
            if (text.equals(row.getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void favouritesAreBackedUpRestoredAndImported() throws Exception {
        RouteStore favourites = new RouteStore(app);
        favourites.addStop(favourites.createGroup("Work"), STOP);
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        dashboard = controller.get();

        // Without storage access the tool asks for it first, and opens once it is granted.
        dashboard.findViewById(R.id.button_6).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No action dialog yet, because the first tap only asks for storage access.
        assertNull(dashboard.getSupportFragmentManager().findFragmentByTag("fragment_dialog_action"));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 1 and a granted result are fed in by hand, since Robolectric shows no
        // permission prompt.
        dashboard.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // After the pause and resume, the action dialog is present; it is dismissed so that
        // backupAction starts from a fresh tap.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("fragment_dialog_action")).dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // Backup: Submit writes the file into the folder shown.
        backupAction(0);
        AlertDialog backup = (AlertDialog) ((DialogFragment) dashboard.getSupportFragmentManager()
                .findFragmentByTag("fragment_dialog_data_export")).getDialog();
        backup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.favorites_toast_backup_successfully), ShadowToast.getTextOfLatestToast());
        // The backup is expected at this fixed name directly under external storage.
        File file = new File(Environment.getExternalStorageDirectory(), "bus_taiwan.xml");
        assertTrue(file.exists());

        // Restore: the favourites removed meanwhile come back from the file tapped.
        new RouteStore(app).removeStop(1, 12, 5);
        // The group is empty before the restore, so a stop seen afterwards can only come from the
        // file.
        assertEquals(0, new RouteStore(app).getGroup(1).stops.size());
        backupAction(1);
        AlertDialog restore = (AlertDialog) ((DialogFragment) dashboard.getSupportFragmentManager()
                .findFragmentByTag("fragment_dialog_data_import")).getDialog();
        ListView files = (ListView) restore.findViewById(R.id.list_view);
        // The file is found by its name, so other files in the folder cannot shift the row tapped.
        int row = rowOf(files, "bus_taiwan.xml");
        files.performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.favorites_toast_restore_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals("Taipei Main", new RouteStore(app).getGroup(1).stops.get(0).stopName);

        // Import: a picked file replaces the favourites.
        new RouteStore(app).removeStop(1, 12, 5);
        backupAction(3);  // the export (row 2) is the share job's
        // Import starts a pick activity for a result; the test answers it with the backup file's
        // Uri, as a picker would.
        Intent pick = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(dashboard).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("Taipei Main", new RouteStore(app).getGroup(1).stops.get(0).stopName);
    }

    @Test
    public void backupRoundTripRestoresEveryStoreAndAFileWithoutOneLeavesItAlone() throws Exception {
        RouteStore favourites = new RouteStore(app);
        favourites.addStop(favourites.createGroup("Home"), STOP);
        new BusStore(app).addBus(new BusTracker("307", "https://bus.transit.example/307"));
        new PlaceStore(app).addPlace(new Place("Taipei 101", "Xinyi Rd"));
        BackupManager manager = new BackupManager(app);
        File file = manager.getBackupFile();
        // Writes favourites, the bus tracker and the place into the manager's own backup file.
        manager.writeBackup(file);

        // Every store is emptied before the restore, so each assertion checks data that came back
        // from the file.
        new RouteStore(app).removeStop(1, 12, 5);
        new BusStore(app).removeBus("https://bus.transit.example/307");
        new PlaceStore(app).removePlace("Taipei 101");
        manager.restoreBackup(file);
        assertEquals("Taipei Main", new RouteStore(app).getGroup(1).stops.get(0).stopName);
        assertEquals("Home", new RouteStore(app).getGroup(1).name);
        assertEquals("https://bus.transit.example/307", new BusStore(app).getBuses().get(0).getUrl());
        assertEquals("Xinyi Rd", new PlaceStore(app).getPlaces().get(0).address);

        // A backup with no places keeps the place history as it is.
        try (FileWriter writer = new FileWriter(file)) {
            // The favorites, trackers and placehistories sections are all present but empty.
            writer.write("<root><favorites/><trackers/><placehistories/></root>");
        }
        // This place is added after the file was rewritten; both places surviving, in order, shows
        // the empty placehistories section removed nothing.
        new PlaceStore(app).addPlace(new Place("Songshan", "Bade Rd"));
        manager.restoreBackup(file);
        assertEquals(Arrays.asList("Taipei 101", "Songshan"),
                Arrays.asList(new PlaceStore(app).getPlaces().get(0).name, new PlaceStore(app).getPlaces().get(1).name));
    }
}
