package com.weltevio.bustracker.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.data.AppConfig;
import com.weltevio.bustracker.data.AppSettings;
import com.weltevio.bustracker.data.BusDatabase;
import com.weltevio.bustracker.data.BusService;
import com.weltevio.bustracker.data.NewsNotifier;
import com.weltevio.bustracker.data.RouteChangeTracker;
import com.weltevio.bustracker.util.CommonUtils;
import com.weltevio.bustracker.util.DownloadUtils;
import com.weltevio.bustracker.models.Route;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Background service that applies background updates.
 */
public class UpdateService extends IntentService {
    /**
     * Set from the route downloader threads whenever a single route fetch throws, and read only
     * after the pool has terminated.
     */
    private boolean downloadFailed;
    /**
     * Filled concurrently by the three downloader threads and keyed by route ID, which is why it
     * is a concurrent map.
     */
    private ConcurrentHashMap<Integer, Route> routes;

    /**
     * Start a background update process.
     *
     * @param context An instance of the context.
     * @param forceUpdate <code>true</code> if the update has to be done immediately.
     */
    public static void startUpdate(Context context, boolean forceUpdate) {
        Intent intent = new Intent(context, UpdateService.class);
        intent.putExtra("forceUpdate", forceUpdate);
        context.startService(intent);
    }

    public UpdateService() {
        super("UpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        AppSettings settings = new AppSettings(this);
        Date nextUpdate = settings.getNextUpdateDate().getTime();
        // A database in a language other than the app locale forces an update regardless of the
        // schedule or the network.
        boolean languageChanged = !settings.getCurrentDbLang().equals(settings.getAppLocale());

        // Not due and no language change: report status 0 so listeners know nothing is pending.
        if (!languageChanged && System.currentTimeMillis() <= nextUpdate.getTime()) {
            // It is not time to update now.
            broadcastStatus(0);
            return;
        }

        downloadFailed = false;
        // Reset on every run because one service instance can handle several intents in turn.
        routes = new ConcurrentHashMap<Integer, Route>();

        int autoUpdateMode = settings.getAutoUpdateMode();
        // Mode 0 leaves without broadcasting any status.
        if (autoUpdateMode == 0) {
            // Nothing to do in this update mode.
            return;
        }

        // Retrieve the list of data files.
        String dataList = DownloadUtils.fetchText(AppConfig.getDataListUrl());
        int currentDbVersion = settings.getLastUpdateVersion();
        // An unparsable version yields -1, which never passes the version > 0 check in
        // applyFullUpdate.
        int dbVersion = CommonUtils.parseIntOrDefault(
            DownloadUtils.fetchText(AppConfig.getDataFileUrl(dataList)), -1);

        // Check if we should download the database for update.
        boolean allowDownload = true;
        // Without Wi-Fi, downloads are allowed only in auto-update mode 1.
        if (!CommonUtils.isWifiConnected(this) && autoUpdateMode != 1) {
            allowDownload = false;
        }

        boolean mustUpdate = false;
        // A forced update ignores the network condition.
        if (intent.getBooleanExtra("forceUpdate", false)) {
            mustUpdate = true;
        } else if (allowDownload) {
            mustUpdate = true;
        }

        // A language change downloads the whole database even when the version is unchanged,
        // ignoring mustUpdate.
        if (languageChanged) {
            // If the language has just changed, we must download the entire database.
            applyFullUpdate(AppConfig.getDataArchiveUrl(dataList), dbVersion);
        } else if (dbVersion > currentDbVersion) {
            // Otherwise status 3 only announces the newer version and leaves the download to a
            // later forced run.
            if (mustUpdate) {
                // Download the new database.
                applyFullUpdate(AppConfig.getDataArchiveUrl(dataList), dbVersion);
            } else {
                // There is a new version. Broadcast that it is available.
                broadcastStatus(3);
            }
        } else if (settings.isIncrementUpdateEnabled()) {
            applyIncrementalUpdate();
        }
    }

    /**
     * Status values as used here: 0 finished or not due, 1 full download failed, 2 download
     * started, 3 newer database available, 4 incremental check started.
     */
    private void broadcastStatus(int status) {
        // Broadcast the current update status.
        Intent broadcast = new Intent("com.weltevio.bustracker.services.updated");
        broadcast.putExtra("Update", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Apply a full database update to the local copy.
     *
     * @param url The download URL.
     * @param version The version of the downloaded database.
     */
    private void applyFullUpdate(String url, int version) {
        try {
            AppSettings settings = new AppSettings(this);
            broadcastStatus(2);

            // A version of 0 or below skips the download and leaves all settings untouched, but
            // status 0 is still sent.
            if (version > 0) {
                BusDatabase.downloadDatabase(this, url);
                // Version and language are recorded only after downloadDatabase returns without
                // throwing.
                settings.setLastUpdateVersion(version);

                // The updated database now stores the data in the current language.
                settings.setCurrentDbLang(settings.getAppLocale());

                // Schedule the next update.
                settings.scheduleNextUpdate();

                // Notify the user that the application is updated.
                NewsNotifier notifier = new NewsNotifier(this);
                String title = "";
                String text = String.format(
                    Locale.getDefault(), "資料庫下載完成:  %d", version);
                notifier.showNotification(title, "", text, false);
            }

            // Broadcast the result.
            broadcastStatus(0);
        } catch (IOException ex) {
            // On failure the stored version, language and schedule stay as they were, so the next
            // run tries again.
            broadcastStatus(1);
        }
    }

    /**
     * Check for changes in routes and finish the background update.
     */
    private void applyIncrementalUpdate() {
        try {
            AppSettings settings = new AppSettings(this);
            broadcastStatus(4);

            BusService busService = new BusService();

            SparseArray<Route> currentRoutes = busService.fetchRoutes();
            RouteChangeTracker changeTracker = new RouteChangeTracker(this);
            changeTracker.computeChanges(currentRoutes);

            // The next update is scheduled only if downloadRoutes does not throw; a throw skips it
            // through the catch below.
            if (changeTracker.hasChanges()) {
                downloadFailed = false;
                downloadRoutes(
                    changeTracker.getAddedRouteIds(), changeTracker.getRemovedRouteIds());
                settings.scheduleNextUpdate();

                // Notify the user that routes have been modified.
                NewsNotifier notifier = new NewsNotifier(this);
                String title = getResources().getString(R.string.app_name);
                notifier.showNotification(title, "", changeTracker.buildChangeSummary(false), false);
                CommonUtils.logDebug("增量更新下載完成");
            } else {
                settings.scheduleNextUpdate();
            }
        } catch (Exception ex) {
            // Any failure is swallowed here; the finally block still reports status 0.
            return;
        } finally {
            broadcastStatus(0);
        }
    }

    /**
     * Download routes using background threads for better performance.
     *
     * @param added Route IDs of all added routes.
     * @param removed Route IDs of all removed routes.
     * @throws Exception Thrown when an error has occurred during download.
     */
    private void downloadRoutes(SparseIntArray added, SparseIntArray removed) throws Exception {
        broadcastStatus(2);

        // Create a fixed thread pool and start all downloader threads.
        ExecutorService exec = Executors.newFixedThreadPool(3);
        // Only added routes are fetched; removed routes need nothing but their IDs.
        for (int i = 0; i < added.size(); i++) {
            int routeId = added.keyAt(i);
            exec.execute(new RouteDownloader(routeId));
        }

        // Wait until all threads have finished.
        exec.shutdown();
        try {
            // Waits up to one hour; on timeout or interrupt the code continues with whatever has
            // reached routes.
            exec.awaitTermination(1, TimeUnit.HOURS);
        } catch (InterruptedException ex) {
            // Do nothing.
        }

        // One failed route fetch aborts the whole update before the database is touched.
        if (downloadFailed) {
            throw new Exception("下載路線時發生錯誤");
        }

        // Update the database.
        BusDatabase db = BusDatabase.getInstance();
        SQLiteDatabase sqlDb = db.openDatabaseForUpdate(this);
        // Deletes and inserts share one transaction, so they are committed together or not at all.
        try {
            sqlDb.beginTransaction();

            List<Route> addRoutes = new ArrayList<Route>();
            for (Route route : routes.values()) {
                addRoutes.add(route);
            }

            List<Integer> removeRoutes = new ArrayList<Integer>();
            for (int i = 0; i < removed.size(); i++) {
                removeRoutes.add(removed.keyAt(i));
            }

            if (added.size() > 0 || removed.size() > 0) {
                // Removed routes are deleted before added routes are inserted.
                db.deleteRoutes(sqlDb, removeRoutes);
                db.insertRoutes(sqlDb, addRoutes);
            }

            sqlDb.setTransactionSuccessful();
        } catch (Exception ex) {
            // Not rethrown: without setTransactionSuccessful the transaction rolls back, and the
            // caller still schedules and notifies.
            return;
        } finally {
            try {
                // beginTransaction may have thrown, so the transaction is ended only if one is
                // open.
                if (sqlDb.inTransaction()) {
                    sqlDb.endTransaction();
                }
            } catch (Exception ex) {
            }
            sqlDb.close();
            broadcastStatus(0);
        }
    }

    /**
     * A thread that downloads the specified route.
     */
    private class RouteDownloader implements Runnable {
        private int routeId;

        /**
         * Create a route downloader.
         *
         * @param routeId Route ID of this route.
         */
        public RouteDownloader(int routeId) {
            this.routeId = routeId;
        }

        @Override
        public void run() {
            BusService busService = new BusService();
            try {
                // Runs on a pool thread; each result lands in the shared map under its own route
                // ID.
                routes.put(routeId, busService.fetchRoute(routeId));
            } catch (Exception ex) {
                downloadFailed = true;
            }
        }
    }
}
