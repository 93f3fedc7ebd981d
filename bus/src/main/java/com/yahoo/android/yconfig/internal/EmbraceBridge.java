/*
 * Current values come from the constructor, and recorded ones from preferences that
 * recordFetchTime fills. Comparing the two tells whether the app, SDK or environment changed since
 * the last fetch. Retries run on one lazily made timer, which cancelPendingRetry drops.
 */
package com.yahoo.android.yconfig.internal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The config SDK's environment: the app's and SDK's versions and environment now and at the last
 * fetch, the fetch interval, and the timer of the pending retry.
 */
public class EmbraceBridge {
    private final SharedPreferences prefs;
    private final long appVersion;
    private final String sdkVersion;
    private final String environment;
    private final long fetchInterval;
    private final boolean debug;
    private Timer timer;

    public EmbraceBridge(Context context, long appVersion, String sdkVersion, String environment, long fetchInterval, boolean debug) {
        prefs = context.getSharedPreferences("yconfig_env", Context.MODE_PRIVATE);
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
        this.environment = environment;
        this.fetchInterval = fetchInterval;
        this.debug = debug;
    }

    public boolean isDebugEnabled() {
        return debug;
    }

    public long getAppVersion() {
        return appVersion;
    }

    public long getRecordedAppVersion() {
        // -1 until a fetch is recorded, so it differs even from the 0 used for a missing package.
        return prefs.getLong("app_version", -1);
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getRecordedSdkVersion() {
        return prefs.getString("sdk_version", "");
    }

    public String getEnvironment() {
        return environment;
    }

    public String getRecordedEnvironment() {
        return prefs.getString("environment", "");
    }

    public long getFetchInterval() {
        return fetchInterval;
    }

    public long getLastFetchTime() {
        // 0 until a fetch is recorded.
        return prefs.getLong("last_fetch", 0);
    }

    /** Records this fetch's time with the versions and environment it was made under. */
    public void recordFetchTime() {
        // One apply writes all four values, so the recorded ones always belong to the same fetch.
        prefs.edit().putLong("last_fetch", System.currentTimeMillis()).putLong("app_version", appVersion)
                .putString("sdk_version", sdkVersion).putString("environment", environment).apply();
    }

    public synchronized void schedule(TimerTask task, long delayMillis) {
        if (timer == null) {
            // A daemon thread, so a pending retry does not hold up JVM exit.
            timer = new Timer("yconfig-retry", true);
        }
        // A TimerTask can be scheduled only once; scheduling it again throws
        // IllegalStateException.
        timer.schedule(task, delayMillis);
    }

    public synchronized void cancelPendingRetry() {
        if (timer != null) {
            // cancel drops every pending task. Clearing the field lets the next schedule build a
            // new timer, since a cancelled Timer takes no more tasks.
            timer.cancel();
            timer = null;
        }
    }
}
