/*
 * Tracks which of the app's activities is resumed, as an Application lifecycle callback. On each
 * resume it also hands that activity to NotificationListeners so a pending notification can appear
 * over it. Only the resume and pause callbacks do anything; the others are empty.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

/** The app's screen in front; each screen that comes to the front tells the notification listeners. */
final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private final NotificationListeners listeners;
    private Activity currentActivity;

    ActivityTracker(NotificationListeners listeners) {
        this.listeners = listeners;
    }

    /**
     * Null while no activity of the app is resumed, including before the tracker is registered.
     */
    Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;
        listeners.notifyPendingNotification(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // Clears only when the paused activity is the one held, so a newer activity that already
        // resumed is not lost; between a pause and the next resume this holds null.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
