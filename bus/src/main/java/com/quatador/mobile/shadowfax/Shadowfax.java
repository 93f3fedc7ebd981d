/*
 * Gives the FCM and ADM entry points their shared parts: one notification manager, one PSA handler
 * built over it, and an optional notification module. Subclasses call
 * registerProcessLifeCycleEvents to check the backend registration once at once and again on each
 * push token change. Each check runs only while automatic registration is on. getIdentifiers
 * reports the app, device and push service that the backend knows this install by.
 */
package com.quatador.mobile.shadowfax;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the FCM and ADM entry points: holds the platform's notification manager and the PSA
 * handler that shows public service messages, and keeps this device registered with the push
 * backend (at the process start and on each new push token, while automatic registration is on).
 */
public abstract class Shadowfax {
    /** Hears of each new push token. */
    public interface TokenChangeListener {
        void onTokenChange(String pushToken);
    }

    protected final ShadowfaxNotificationManager mShadowfaxNotificationManager;
    protected final ShadowfaxPSANotification mPsaHandler;
    /**
     * Only the application context is kept, so this object does not hold an activity alive.
     */
    private final Context mAppContext;
    private ShadowfaxNotificationModule mPsaModule;

    protected Shadowfax(Context context, ShadowfaxNotificationManager manager) {
        mAppContext = context.getApplicationContext();
        mShadowfaxNotificationManager = manager;
        // The PSA handler shares the same manager, so it posts through the same channels and
        // active notification set.
        mPsaHandler = new ShadowfaxPSANotification(mAppContext, manager);
    }

    /** Checks the registration now, as the process starts, and again at each new push token. */
    protected void registerProcessLifeCycleEvents(final Context context, final ShadowfaxNotificationManager manager) {
        // One task object serves both the start-up check and every token-change check.
        final CheckAndRefreshRegistrationIdTask task = new CheckAndRefreshRegistrationIdTask();
        // The automatic-registration setting is read again on each token change, so turning it off
        // later stops the refreshes without removing this listener.
        manager.addTokenChangeListener("shadowfax-registration", pushToken -> {
            if (ShadowfaxEnvironment.automaticRegistrationEnabled(context)) {
                task.execute(context, manager, false);
            }
        });
        // Runs after the listener is added, so a token that arrives during start-up still triggers
        // a check.
        if (ShadowfaxEnvironment.automaticRegistrationEnabled(context)) {
            task.execute(context, manager, false);
        }
    }

    protected void setPSAModule(ShadowfaxNotificationModule module) {
        mPsaModule = module;
    }

    /**
     * Null until setPSAModule has been called.
     */
    protected ShadowfaxNotificationModule getPSAModule() {
        return mPsaModule;
    }

    /** What the push backend knows this device and app by. */
    public Map<String, String> getIdentifiers() {
        // A new map is built on each call, so a caller may change it freely.
        Map<String, String> identifiers = new HashMap<>();
        identifiers.put("app_id", mAppContext.getPackageName());
        identifiers.put("device_id", DeviceIdentifiers.getLegacyDeviceId(mAppContext));
        identifiers.put("service_type", mShadowfaxNotificationManager.getServiceType());
        return identifiers;
    }
}
