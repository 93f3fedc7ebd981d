/*
 * Tests UpdateService end to end. Each test starts updates either directly or through the
 * dashboard. runUpdates then drains the service intents Robolectric recorded and runs each
 * UpdateService intent synchronously. The receiver registered in listen collects the "Update"
 * extra of every local updated broadcast, so each asserted list is one run's statuses in broadcast
 * order. The helpers open BusDatabase to delete a route first and to check that the run restored
 * it. Settings and default preferences are changed between runs to decide whether a run downloads.
 */
package com.weltevio.bustracker.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.ServerRule;
import com.weltevio.bustracker.activities.base.DashboardActivity;
import com.weltevio.bustracker.data.AppSettings;
import com.weltevio.bustracker.data.BusDatabase;
import com.weltevio.bustracker.data.NewsNotifier;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    @Rule
    public final ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppSettings settings = new AppSettings(app);
    /**
     * Filled by the receiver and cleared at the start of each runUpdates. -1 marks a broadcast
     * that carried no "Update" extra.
     */
    private final List<Integer> statuses = new ArrayList<>();

    @Before
    public void listen() {
        // Registered before each test, so broadcasts sent while the dashboard sets up are caught
        // too. LocalBroadcastManager.sendBroadcast delivers through the main looper, so the list
        // fills only when that looper is idled.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra("Update", -1));
            }
        }, new IntentFilter("com.weltevio.bustracker.services.updated"));
    }

    /** Runs the update intents the app started, as the system runs an IntentService. */
    private List<Integer> runUpdates() {
        // The loop continues until no started service is left, so an update that starts another
        // UpdateService during its run is handled in the same call. Intents for other services are
        // dropped.
        statuses.clear();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(UpdateService.class.getName())) {
                // onHandleIntent runs on the test thread, so the whole update finishes before the
                // next intent is taken.
                Robolectric.buildIntentService(UpdateService.class, intent).create().get().onHandleIntent(intent);
            }
        }
        // Delivers the broadcasts queued during the runs. The field itself is returned, so a
        // caller must assert on it before the next runUpdates clears it.
        shadowOf(Looper.getMainLooper()).idle();
        return statuses;
    }

    private boolean routeExists(int key) {
        SQLiteDatabase db = BusDatabase.getInstance().openDatabase(app);
        try {
            return BusDatabase.getInstance().routeExists(db, key);
        } finally {
            // Closed even when routeExists throws.
            db.close();
        }
    }

    private void deleteRoute(int key) {
        // A writable handle: removing route 1002 leaves the local database without a route the
        // server still has.
        SQLiteDatabase db = BusDatabase.getInstance().openDatabaseForUpdate(app);
        BusDatabase.getInstance().deleteRoutes(db, Collections.singletonList(key));
        db.close();
    }

    @Test
    public void dashboardOffersTheNewDataAndInstallsItWhenTapped() {
        // With route 1002 gone, the dashboard's first run reports only status 3 and shows the
        // needed text. Tapping the link starts a run that reports 2 then 0, stores version 2 and
        // brings the route back.
        deleteRoute(1002);
        TextView text = Robolectric.buildActivity(DashboardActivity.class).setup().get()
                .findViewById(R.id.text_updatetext);
        assertEquals(Arrays.asList(3), runUpdates());
        assertEquals(app.getString(R.string.dashboard_text_bottom_needed), text.getText().toString());

        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
        assertEquals(Arrays.asList(2, 0), runUpdates());
        assertTrue(text.getText().toString().endsWith(" 2"));
        assertEquals(2, settings.getLastUpdateVersion());
        assertTrue(routeExists(1002));
    }

    @Test
    public void scheduleModeNetworkAndLanguageDecideTheRun() {
        // With a future update date, a run started with true reports a single 0 and no 2, so
        // nothing is downloaded.
        settings.scheduleNextUpdate();
        UpdateService.startUpdate(app, true);
        assertEquals(Arrays.asList(0), runUpdates());

        settings.clearNextUpdateDate();
        // commit() writes synchronously, so the service reads "0" in the run started on the next
        // line and broadcasts nothing at all.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_enable_autoupdate", "0").commit();
        UpdateService.startUpdate(app, true);
        assertEquals(Collections.emptyList(), runUpdates());

        // Wi-Fi only (the default mode) downloads unasked on Wi-Fi.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("pref_enable_autoupdate").commit();
        // The shadow connectivity manager reports an active, available and connected network of
        // TYPE_WIFI (subtype 0), which the default mode needs to download unasked.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        UpdateService.startUpdate(app, false);
        // Started with false, the run still downloads (2, then 0) because the network is Wi-Fi.
        assertEquals(Arrays.asList(2, 0), runUpdates());
        assertEquals(2, settings.getLastUpdateVersion());

        // Not due, but the database is in another language than the app: downloaded again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_app_locale", "1").commit();
        // Still started with false and not due, yet the changed locale makes it report 2 and 0
        // again. The database language afterwards is "en".
        UpdateService.startUpdate(app, false);
        assertEquals(Arrays.asList(2, 0), runUpdates());
        assertEquals("en", settings.getCurrentDbLang());
    }

    @Test
    public void sameVersionFetchesOnlyTheRoutesTheServerAdded() {
        // The version is already the server's 2, yet route 1002 is missing. The run reports 4, 2,
        // 0, 0, fetches only the missing route, and records a news item whose content is checked
        // for the expected line.
        settings.setLastUpdateVersion(2);
        deleteRoute(1002);
        UpdateService.startUpdate(app, true);
        assertEquals(Arrays.asList(4, 2, 0, 0), runUpdates());
        assertTrue(routeExists(1002));
        List<NewsNotifier.NewsItem> news = new NewsNotifier(app).loadNotifications();
        assertTrue(news.get(0).content.contains("◎ 路線新增：\n紅5"));
    }

    @Test
    public void failedDownloadKeepsTheVersionSoTheNextRunRetries() {
        // A folder where the download is written: the copy fails.
        File blocker = app.getFileStreamPath("bus_new.tmp");
        // A directory now sits at the path the download is copied to, so the copy fails. The run
        // ends with status 1 and leaves version 1 in place; deleting the directory lets the next
        // run reach 2.
        assertTrue(blocker.mkdirs());
        UpdateService.startUpdate(app, true);
        assertEquals(Arrays.asList(2, 1), runUpdates());
        assertEquals(1, settings.getLastUpdateVersion());

        assertTrue(blocker.delete());
        UpdateService.startUpdate(app, true);
        assertEquals(Arrays.asList(2, 0), runUpdates());
        assertEquals(2, settings.getLastUpdateVersion());
    }
}
