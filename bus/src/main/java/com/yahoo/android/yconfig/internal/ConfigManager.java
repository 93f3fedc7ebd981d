/*
 * One instance per process is built from the first caller's application context. It wires the
 * preferences, ConfigStorage, ExperimentState and PhoenixAccount together and registers them by
 * class in the NavGraph. Each fetch wraps a FetchTask for getUrl and the saved ETag in a
 * SeverityParser and enters the graph at Starting. Feature and experiment reads parse the stored
 * config anew on each call. Static counters of started and failed fetches are kept as params on
 * the shared Tracker.
 */
package com.yahoo.android.yconfig.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.yahoo.android.yconfig.internal.state.Starting;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import format.ConfigFormat;
import network.FetchTask;
import statemachine.NavGraph;

/**
 * The config SDK's entry: fetches the app's config from the config server (the setting
 * yconfig.server, else https://config.example) through the fetch state machine (Starting,
 * Fetching, HandlingFetchResult, WaitingNextRetry, Done) and answers features and experiments
 * from the stored config. A fetch runs on the caller's thread; its retries on a timer.
 */
public class ConfigManager {
    public static final String SDK_VERSION = "2.4.0";
    /**
     * One hour: 60 × 60 × 1000 = 3,600,000 ms, computed in long arithmetic.
     */
    private static final long FETCH_INTERVAL_MILLIS = 60L * 60 * 1000;

    /** The SDK's own events and tracking params: to the app log, params kept for the next events. */
    public static class Tracker {
        /**
         * Insertion-ordered, so params log in the order they were first set, and setting a name
         * again keeps its place.
         */
        private final Map<String, String> params = new LinkedHashMap<>();

        public void logEvent(int code, long durationMillis, Map<String, Object> tags) {
            Log.i("YCONFIG", "fetch event " + code + " in " + durationMillis + " ms " + tags + " params " + getParams());
        }

        public synchronized void setParam(String name, String value) {
            params.put(name, value);
        }

        public synchronized void setParams(Map<String, String> values) {
            params.putAll(values);
        }

        public synchronized Map<String, String> getParams() {
            // A copy, so callers can read it without holding the lock while setParam goes on.
            return new LinkedHashMap<>(params);
        }
    }

    private static ConfigManager sInstance;
    private static final Tracker sTracker = new Tracker();
    private static int sFetchesStarted;
    private static int sFetchErrors;

    private final Context context;
    private final SharedPreferences prefs;
    private final NavGraph nav;
    private final ConfigStorage storage;
    private final ExperimentState state;

    private ConfigManager(Context context) {
        // The application context is used, so the long-lived instance holds no activity.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("yconfig", Context.MODE_PRIVATE);
        long appVersion;
        try {
            appVersion = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found is taken as version 0.
            appVersion = 0;
        }
        ConfigFormat format = new ConfigFormat();
        storage = new ConfigStorage(this.context, format);
        state = new ExperimentState(this.context, storage);
        nav = new NavGraph(new NavGraph.Components()
                .put(EmbraceBridge.class, new EmbraceBridge(this.context, appVersion, SDK_VERSION, "production", FETCH_INTERVAL_MILLIS, false))
                .put(ConfigFormat.class, format)
                .put(ConfigStorage.class, storage)
                .put(ExperimentState.class, state)
                .put(PhoenixAccount.class, new PhoenixAccount(this.context, state)));
    }

    public static synchronized ConfigManager getInstance(Context context) {
        // Only the first call's context counts; later contexts are ignored.
        if (sInstance == null) {
            sInstance = new ConfigManager(context);
        }
        return sInstance;
    }

    public String getUrl() {
        // For example, package a.b with guid g appends /v1/config?app=a.b&guid=g to the server
        // address; getGuid creates and saves a guid on first use.
        return System.getProperty("yconfig.server", "https://config.example") + "/v1/config?app=" + context.getPackageName()
                + "&guid=" + getGuid();
    }

    /** Fetches the config; the callback (may be null) hears the outcome. Returns the fetch, as it ended or waits to retry. */
    public SeverityParser fetch(TriggerType trigger, SeverityParser.Callback callback) {
        // The ETag saved after the last fetch goes along, so the server can answer 304 when
        // nothing changed.
        SeverityParser task = new SeverityParser(context, new FetchTask(context, getUrl(), prefs.getString("etag", "")), trigger, callback);
        // Saves whatever ETag the fetch ends with, for the next fetch to send.
        task.etagListener = etag -> prefs.edit().putString("etag", etag).apply();
        nav.transitionTo(Starting.class, task);
        return task;
    }

    public void refresh() {
        fetch(TriggerType.MANUAL, null);
    }

    public Object getFeature(String name) {
        // Unknown names give null.
        return storage.load().getFeatures().get(name);
    }

    public Map<String, ReportProcessor> getExperiments() {
        return storage.load().getExperiments();
    }

    /** Forces a bucket of an experiment (from the opt-in screen); it stays through later fetches. */
    public void setBucket(String experimentId, String bucket) {
        // Forcing first makes getOverrideConfig non-null; applying before any bucket was forced
        // would pass it null.
        state.forceBucket(experimentId, bucket);
        // Passes every bucket forced so far, not only this one, into the stored config.
        state.applyOverride(state.getOverrideConfig());
    }

    /** The states the fetches went through, by name. */
    public java.util.List<String> getStateHistory() {
        return nav.getHistory();
    }

    private String getGuid() {
        String guid = prefs.getString("guid", null);
        // Created once and saved, so the same guid is sent on every launch until resetGuid.
        if (guid == null) {
            guid = UUID.randomUUID().toString();
            prefs.edit().putString("guid", guid).apply();
        }
        return guid;
    }

    public static synchronized void onFetchStart() {
        sFetchesStarted++;
        // The param holds the running count as text, for example "3" after the third fetch.
        sTracker.setParam("_ycfetches", String.valueOf(sFetchesStarted));
    }

    public static synchronized void onFetchError() {
        sFetchErrors++;
        sTracker.setParam("_ycerrors", String.valueOf(sFetchErrors));
    }

    public static Tracker getTracker() {
        return sTracker;
    }

    /** A new id for this user, so the server assigns the experiments afresh. */
    public static synchronized void resetGuid() {
        // With no instance yet, nothing changes and the saved guid stays.
        if (sInstance != null) {
            sInstance.prefs.edit().putString("guid", UUID.randomUUID().toString()).apply();
        }
    }
}
