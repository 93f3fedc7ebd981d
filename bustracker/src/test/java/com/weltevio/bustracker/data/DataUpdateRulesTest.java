/*
 * Checks RouteChangeTracker's comparison of a route list with the database, and the database
 * selection that happens when it is opened. The downloaded file, the bundled copy, the recorded
 * update version and the app locale decide the choice. Each check opens and closes its own handle,
 * so it reads whatever database is current at that moment.
 */
package com.weltevio.bustracker.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.weltevio.bustracker.ServerRule;
import com.weltevio.bustracker.models.Route;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules data updates rest on: what changed between the server and the database, and which database is installed. */
@RunWith(RobolectricTestRunner.class)
public class DataUpdateRulesTest {
    @Rule
    public final ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * BusDatabase is a singleton, so every helper below works on the same instance the app uses.
     */
    private final BusDatabase bus = BusDatabase.getInstance();
    private final AppSettings settings = new AppSettings(app);

    /**
     * A fresh route list is read from the database on each call, so the test edits a copy and
     * leaves the stored routes unchanged.
     */
    private SparseArray<Route> loadRoutes() {
        SQLiteDatabase db = bus.openDatabase(app);
        try {
            return bus.loadRoutes(db);
        } finally {
            db.close();
        }
    }

    private boolean routeExists(int key) {
        SQLiteDatabase db = bus.openDatabase(app);
        try {
            return bus.routeExists(db, key);
        } finally {
            db.close();
        }
    }

    private void deleteRoute(int key) {
        // Deleting routes needs the update handle, not the read-only one used by the other
        // helpers.
        SQLiteDatabase db = bus.openDatabaseForUpdate(app);
        bus.deleteRoutes(db, Collections.singletonList(key));
        db.close();
    }

    @Test
    public void trackerComparesTheServerRouteListWithTheDatabase() {
        RouteChangeTracker tracker = new RouteChangeTracker(app);
        // A new tracker with no computed changes yields only the heading line.
        assertEquals("資料庫增量更新:\n", tracker.buildChangeSummary(true));

        // Another md5 is a change, but changes alone are no reason to download.
        SparseArray<Route> routes = loadRoutes();
        // Route 1001 is 307. A different code is reported under its changed section, yet
        // hasChanges stays false.
        routes.get(1001).code = "0123";
        tracker.computeChanges(routes);
        assertFalse(tracker.hasChanges());
        assertEquals("資料庫增量更新:\n\n➤➤➤ 台北\n◎ 路線異動：\n307\n", tracker.buildChangeSummary(true));

        // An empty md5 is never counted as a change.
        routes.get(1003).code = "";
        // Against the database: 1002 (紅5) is removed, 9001 and 9002 are added, and 1003's empty
        // code is ignored, giving 2 added and 1 removed.
        routes.remove(1002);
        routes.put(9001, Route.create("tpc", "ab", 9001, 0, "9001", "", "", 0));
        routes.put(9002, Route.create("ntc", "cd", 9002, 0, "藍1", "", "", 0));
        tracker.computeChanges(routes);
        assertTrue(tracker.hasChanges());
        assertEquals(2, tracker.getAddedRouteIds().size());
        assertEquals(1002, tracker.getRemovedRouteIds().keyAt(0));
        // Sections are grouped by the route's city code, tpc before ntc. 1001's changed code is
        // still in routes, yet this summary, built with false, has no changed section.
        assertEquals("資料庫增量更新:\n\n➤➤➤ 台北\n◎ 路線新增：\n9001\n◎ 路線刪除：\n紅5\n"
                + "\n➤➤➤ 新北\n◎ 路線新增：\n藍1\n", tracker.buildChangeSummary(false));
    }

    @Test
    public void prepareInstallsTheDownloadOrTheNewerBundledCopy() throws Exception {
        // A downloaded database replaces the one in use; temporary files are cleared.
        deleteRoute(1002);
        BusDatabase.downloadDatabase(app, "https://files.transit.example/bustracker/data/dat_twn_zh.gz");
        File temp = app.getFileStreamPath("bus.tmp");
        assertTrue(temp.createNewFile());
        // By the time routeExists reads the database, the download is installed (1002 is back) and
        // neither bus_new.new nor bus.tmp remains.
        settings.setLastUpdateVersion(2);
        assertTrue(routeExists(1002));
        assertFalse(app.getFileStreamPath("bus_new.new").exists() || temp.exists());

        // A bundled copy newer than the recorded version replaces a Chinese database...
        deleteRoute(1002);
        // With the recorded version at 0, the bundled copy wins. It restores 1002 and records
        // version 1.
        settings.setLastUpdateVersion(0);
        assertTrue(routeExists(1002));
        assertEquals(1, settings.getLastUpdateVersion());

        // ...but not one in another language,
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_app_locale", "1").commit();
        deleteRoute(1002);
        settings.setLastUpdateVersion(0);
        assertFalse(routeExists(1002));

        // unless there is no database at all.
        bus.resetDatabase(app);
        assertTrue(routeExists(1002));
        assertEquals(1, settings.getLastUpdateVersion());
        assertEquals("zh", settings.getCurrentDbLang());
    }
}
