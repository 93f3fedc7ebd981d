/*
 * Turns Android activity lifecycle and trim-memory callbacks into LifeCycleData states and pushes
 * each one to observers by replacing ProviderBase's mData and calling notifyObservers. Nothing is
 * registered until forceRefresh first runs init, which reports ACTIVITY_STARTED at once if the
 * app's process is foreground and then registers the callbacks. Each callback hands its work to
 * runAsync, so mData changes and notifications happen inside the actor's runnables rather than on
 * the calling thread.
 */
package com.yahoo.uda.yi13n.impl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.yahoo.actorkit.EmbraceBridge;
import com.yahoo.uda.yi13n.internal.Callback;
import com.yahoo.uda.yi13n.internal.LifeCycleData;

import java.util.List;
import java.util.Properties;

public class LifeCycleDataProvider extends ProviderBase {

    protected Application     mApplication;
    /**
     * Set only after init has run inside forceRefresh, so callbacks are registered once.
     */
    protected boolean         mIsInitialized = false;

    public LifeCycleDataProvider(String name, EmbraceBridge bridge, Properties config, Application application) {
        super(name, bridge, config, application.getApplicationContext());
        mApplication = application;
    }

    static void initProvider(LifeCycleDataProvider provider) {
        provider.init();
    }

    private void init() {
        /** Find correct state. */
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Processes match the package name case-insensitively; a null list or a non-foreground
        // process sends no initial state, so the first state comes from the next callback.
        String packageName = mContext.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();

        if (appProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equalsIgnoreCase(packageName)) {
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        mData = new LifeCycleData(LifeCycleData.ActivityState.ACTIVITY_STARTED);
                        notifyObservers();
                    }
                }
            }
        }

        // Each call would register another set of callbacks and report every event again, which
        // mIsInitialized prevents.
        mApplication.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks());

        /** Trim-memory callbacks from the system. */
        mApplication.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onTrimMemory(int level) {
                handleOnTrimMemoryCallback(level);
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {
            }

            @Override
            public void onLowMemory() {
            }
        });
    }

    @Override
    protected void forceRefresh(final Callback.ForceRefreshCallback callback) {
        runAsync(new Runnable() {
            @Override
            public void run() {

                // Later calls skip init, and the callback still receives 0.
                if(!mIsInitialized) {
                    initProvider(LifeCycleDataProvider.this);
                    mIsInitialized = true;
                }

                if (callback != null) {
                    callback.onCompleted(0);
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private class ActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            handleActivityCreated();
        }

        @Override
        public void onActivityStarted(Activity activity) {
            handleActivityStarted();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            handleActivityResumed();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            handleActivityPaused();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            handleActivityStopped();
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            handleActivitySaveInstance();
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            handleActivityDestroyed();
        }
    }

    protected void handleActivityCreated() {
        runAsync(new Runnable() {
            @Override
            public void run() {
                mData = new LifeCycleData(LifeCycleData.ActivityState.ACTIVITY_CREATED);
                notifyObservers();
            }
        });
    }

    protected void handleActivityStarted() {
        runAsync(new Runnable() {
            @Override
            public void run() {
                mData = new LifeCycleData(LifeCycleData.ActivityState.ACTIVITY_STARTED);
                notifyObservers();
            }
        });
    }

    protected void handleActivityResumed() {
        runAsync(new Runnable() {
            @Override
            public void run() {
                mData = new LifeCycleData(LifeCycleData.ActivityState.ACTIVITY_RESUMED);
                notifyObservers();
            }
        });
    }

    protected void handleActivityPaused() {
        runAsync(new Runnable() {
            @Override
            public void run() {
                mData = new LifeCycleData(LifeCycleData.ActivityState.ACTIVITY_PAUSED);
                notifyObservers();
            }
        });
    }

    protected void handleActivityStopped() {
        runAsync(new Runnable() {
            @Override
            public void run() {
                mData = new LifeCycleData(LifeCycleData.ActivityState.ACTIVITY_STOPPED);
                notifyObservers();
            }
        });
    }

    /**
     * Saving instance state produces no LifeCycleData and no notification, unlike every other
     * callback.
     */
    protected void handleActivitySaveInstance() {
        //not updating anything.
    }

    protected void handleActivityDestroyed() {
        runAsync(new Runnable() {
            @Override
            public void run() {
                mData = new LifeCycleData(LifeCycleData.ActivityState.ACTIVITY_DESTROYED);
                notifyObservers();
            }
        });
    }

    protected void handleOnTrimMemoryCallback(final int level) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                // Each known trim level maps to its own state; any other level becomes UNKNOWN and
                // is still reported.
                switch (level) {
                    case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                        mData = new LifeCycleData(LifeCycleData.ActivityState.TRIM_MEMORY_COMPLETE);
                        break;
                    case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                        mData = new LifeCycleData(LifeCycleData.ActivityState.TRIM_MEMORY_MODERATE);
                        break;
                    case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                        mData = new LifeCycleData(LifeCycleData.ActivityState.TRIM_MEMORY_BACKGROUND);
                        break;
                    case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                        mData = new LifeCycleData(LifeCycleData.ActivityState.TRIM_MEMORY_UI_HIDDEN);
                        break;
                    case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                        mData = new LifeCycleData(LifeCycleData.ActivityState.TRIM_MEMORY_RUNNING_CRITICAL);
                        break;
                    case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                        mData = new LifeCycleData(LifeCycleData.ActivityState.TRIM_MEMORY_RUNNING_LOW);
                        break;
                    case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                        mData = new LifeCycleData(LifeCycleData.ActivityState.TRIM_MEMORY_RUNNING_MODERATE);
                        break;
                    default:
                        mData = new LifeCycleData(LifeCycleData.ActivityState.UNKNOWN);
                        break;
                }
                notifyObservers();
            }
        });
    }
}
