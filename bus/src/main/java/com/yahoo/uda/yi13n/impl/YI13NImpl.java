/*
 * Collects analytics events from an Android app, attaches device, app, network, cookie and
 * optional location data to each one, and hands them to an in-memory buffer that is flushed to
 * disk and uploaded by collaborating actors. The constructor does the synchronous part (init
 * counter, deferred queue, space id) and queues the rest of the wiring on the actor, where
 * providers, serializer, buffer, transfer manager, uploader, direct logger and JS bridge are
 * created and linked as observers and listeners. Public logging calls capture a timestamp on the
 * caller's thread and queue work on a deferred queue that starts paused. Provider and cookie
 * callbacks store data capsules, and the queue resumes once app, device, reachability and cookie
 * data have all arrived. Batch parameters live in one JSONObject that is replaced, never edited in
 * place, on every change.
 */
package com.yahoo.uda.yi13n.impl;

import tracking.ClickInfo;
import X9.CookieDataHolder;
import tracking.LogParams;
import X9.PhoenixAccount;
import tracking.TelemetryData;
import tracking.ViewParams;
import X9.YI13NApi;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.yahoo.actorkit.Actor;
import com.yahoo.actorkit.DispatchQueue;
import com.yahoo.uda.yi13n.internal.AppData;
import com.yahoo.uda.yi13n.internal.Callback;
import com.yahoo.uda.yi13n.internal.DataCapsuleBase;
import com.yahoo.uda.yi13n.internal.DeviceData;
import com.yahoo.uda.yi13n.internal.Event;
import com.yahoo.uda.yi13n.internal.Event.EventType;
import com.yahoo.uda.yi13n.internal.LifeCycleData;
import com.yahoo.uda.yi13n.internal.LocationData;
import com.yahoo.uda.yi13n.internal.Observer;
import com.yahoo.uda.yi13n.internal.ReachabilityData;
import com.yahoo.uda.yi13n.internal.Utils;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import bcookie.CookieConfig;
import bcookie.BCookieProviderFactory;
import bcookie.CookieData;
import bcookie.CookieProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * YI13N actor that wires up the data providers, the serializer, the memory buffer, the transfer manager
 * and the uploader, and queues events until the required data is available.
 *
 *
 */

public class YI13NImpl extends Actor implements
        Observer.OnDataChangeObserver, CookieProvider.BCookieListener, YI13NApi {

    /**
     * Tag passed to every Logger call in this class.
     */
    public static final  String TAG = "YI13NImpl";
    /**
     * Static, so turning console logging on through the config of any instance turns it on
     * process-wide; nothing in this class turns it back off.
     */
    public static boolean sEnableConsoleLogging = false;

    /**
     * Set from the application context in the constructor and reused to name both preference files
     * this class reads: the init file and the event audit file.
     */
    private static String sPackageName;
    /**
     * Preference key holding the number of times this class has been constructed, stored with the
     * init file.
     */
    private static final String COUNT_NUMBER_KEY = "I13NINITNUM";
    /**
     * Preference key for a string set of init timestamps, one per process run that logged
     * something before the deferred queue resumed.
     */
    private static final String QUEUE_KEY = "I13NDEFERQUEUE";

    /**
     * - data providers
     */
    private AppDataProvider mAppDataProvider;
    /**
     * Each provider below is either injected through the constructor or created with default
     * settings in the async init; all of them stay null until that init task has run.
     */
    private DeviceDataProvider mDeviceDataProvider;
    private ReachabilityDataProvider mReachabilityDataprovider;
    private VNodeDataProvider mVNodeDataProvider;
    private LifeCycleDataProvider mLifeCycleDataProvider;
    private CookieProvider mBCookieProvider;

    /**
     * Also registered as a lifecycle observer, so it hears about app state changes directly from
     * the lifecycle provider.
     */
    private LocationDataProvider mLocationDataProvider;

    /**
     * - data capsules
     */
    private AppData mAppData;
    /**
     * Capsules are replaced wholesale by onReceived or onCookieChanged; events read whatever value
     * is current when the event task runs, not when the event was logged.
     */
    private DeviceData mDeviceData;
    private ReachabilityData mReachabilityData;
    private LifeCycleData mLifeCycleData;
    private CookieData mCookieData;

    /**
     * Written both by location provider updates and by the forced override in logLocation,
     * whichever arrives last wins.
     */
    private LocationData mLocationData;

    /**
     * - upload and serializer
     */
    private MemoryBuffer mMemoryBuffer;
    /**
     * Serialization and upload chain: events go into the memory buffer, which serializes through
     * the network serializer; the uploader and transfer manager observe each other to move files
     * out.
     */
    private NetworkSerializer mNetworkSerializer;
    private TransferManager mTransferManager;
    private Uploader mUploader;
    /**
     * Separate path that sends direct and internal events without going through the memory buffer.
     */
    private LogDirect mLogDirect;

    /**
     * - javascript bridge
     */
    private I13NJSBridge mI13NJSBridge;

    /**
     * Callers waiting on forceRefreshAsync; non-null while a refresh is in flight, which is how
     * later callers join the running refresh instead of starting another one.
     */
    private ArrayList<CompletionCallback> mCallbackArray;

    /**
     * - global timer
     */
    private ScheduledExecutorService mTimer;
    /**
     * Seconds between timer-driven flushes, clamped to 20..45 by startTimer.
     */
    protected int mFlushInterval;
    private Properties mConfig;
    private long mAppSpaceId;
    /**
     * Static and rebuilt as package name plus a fixed suffix in each constructor, so every
     * instance in a process uses the same preference file.
     */
    private static String shared_preference_file = "";

    /**
     * Key/value pairs copied into every event and direct log; always swapped for a new object on
     * change so readers never see a half-built one.
     */
    private JSONObject mBatchParameter;
    /**
     * Tracks whether the deferred queue is still paused; resumeDeferredQueue flips it once so the
     * resume and timestamp cleanup happen only once per instance.
     */
    private boolean mIsDeferredQueuePaused = true;
    protected Actor.DeferredQueue mDeferredQueue;

    /**
     * Per-instance event counter starting at 1, assigned to events in the order their tasks run on
     * the deferred queue.
     */
    private long mSequenceNo = 1;
    /**
     * Wall-clock time of construction; serves both as the "_yinit" batch parameter and as this
     * run's entry in the QUEUE_KEY set.
     */
    private final long sInitTimeStamp;
    /**
     * Ensures setQueueTS writes preferences only on the first logging call of this instance.
     */
    private boolean mIsQueueFlagSet = false;
    /**
     * Single shared editor for the init preference file; may stay null if opening preferences
     * fails, in which case every write through it throws and is swallowed by the surrounding
     * catch.
     */
    private SharedPreferences.Editor mEditor;
    private Context mContext;

    /**
     * Last count of remaining queued files reported by the transfer manager during
     * forceRefreshAsync.
     */
    private int mNumOfRemainingFiles = 0;
    private boolean mProdFlagForLogInternal = false;
    /**
     * Shared by logLifeCycleEvent and the lifecycle branch of onReceived so the app-resume
     * internal event goes out at most once per instance, whichever path sees a resume first.
     */
    private boolean mFirstAppResumeEventSent = false;
    /**
     * Cut-off for audit-only internal events; logInternalEvent with a date only sends while the
     * current time is before it.
     */
    private Date mAuditExpDate = null;

    public static void wipe() {
    }

    /**
     * Returns null instead of throwing when the shared instance cannot be fetched or is not a
     * YI13NImpl, after logging an error.
     */
    protected static YI13NImpl getInstance() {
        try{
            return (YI13NImpl)PhoenixAccount.getInstance();
        } catch (Exception e) {
            Logger.e(TAG, "Not able to get YI13N instance");
        }
        return null;
    }

    public YI13NImpl(final DispatchQueue target,
                      AppDataProvider appDataProvider,
                      DeviceDataProvider deviceDataProvider,
                      LocationDataProvider locationDataProvider,
                      ReachabilityDataProvider reachabilityDataProvider,
                      VNodeDataProvider vnodeDataProvider,
                      CookieProvider bcookieProvider,
                      LifeCycleDataProvider lifecycleDataProvider,
                      final Properties config,
                      Application application) {
        // The actor name and dispatch target define the queue that runAsync and runSync tasks of
        // this instance run on.
        super("YI13N", target);

        mContext = application.getApplicationContext();
        sPackageName = Utils.getPackageName(mContext);
        shared_preference_file = sPackageName + "I13NINIT";

        try {
            // Opened once here and kept; failures are ignored, leaving mEditor null.
            mEditor = mContext.getApplicationContext().getSharedPreferences(shared_preference_file, Context.MODE_PRIVATE).edit();
        } catch (Exception e) {}

        // Reads the stored count before bumping it, so the value logged as "_yinitcnt" is the
        // count for this run: with nothing stored the default 1 is reported and 2 is saved for the
        // next run.
        long numOfInits = readInitCountNum();
        saveInitNumber(numOfInits+1);
        // Taken after the count update but before any queued work, so every queued task sees the
        // same value.
        sInitTimeStamp = System.currentTimeMillis();
        if (this.mBatchParameter == null) {
            mBatchParameter = new JSONObject();
        }
        // Queued on the actor like every setBatchParam call, so it lands in the batch object
        // before the init task below runs.
        setBatchParam("_yinit", new Long(sInitTimeStamp).toString());
        mConfig = config;
        if (mDeferredQueue == null) {
            // Created paused: every event logged from now on waits here until resumeDeferredQueue
            // sees all required data.
            mDeferredQueue = createDeferredQueue("Deferred queue for YI13N actor created");
            mIsDeferredQueuePaused = true; // Defer queue initially paused
        }

        // A missing or non-numeric "appspid" makes Long.parseLong throw, and the exception leaves
        // the constructor before any async init is queued.
        mAppSpaceId = Long.parseLong(config.getProperty("appspid"));
        final YI13NImpl finalThis = this;

        // Everything below runs later on the actor queue; until it runs, providers, buffer, bridge
        // and LogDirect are null, and calls that use them must be queued behind this task to find
        // them.
        runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    // Records the installed version code of the Google Play services package; if
                    // the package is missing the exception is logged and the parameter is simply
                    // not set.
                    setBatchParam("gps_version", mContext.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode);
                } catch (Exception e) {
                    Logger.e(TAG, "Can not retrieve gp version");
                }

                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, 2018);
                calendar.set(Calendar.MONTH, Calendar.APRIL);
                calendar.set(Calendar.DATE, 20);
                // Fixed cut-off used by logInternalEvent's date overload; after it passes, those
                // audit events are no longer sent.
                mAuditExpDate = calendar.getTime();

                final String devMode = mConfig.getProperty("devmode");
                // An empty devmode counts as production, so internal logging is on unless the
                // config names a non-production mode.
                if (Utils.isEmpty(devMode) || devMode.equals(Environment.PROD.toString())) {
                    mProdFlagForLogInternal = true;
                } else {
                    mProdFlagForLogInternal = false;
                }

                final String enableConsoleLogging = mConfig.getProperty("enable_console_logging");
                // Only a case-insensitive "true" enables console logging; any other value leaves
                // the static flag as it was.
                if (!Utils.isEmpty(enableConsoleLogging) && enableConsoleLogging.equalsIgnoreCase("true")) {
                    sEnableConsoleLogging = true;
                }

                // Each provider follows the same rule: use the injected one if given, otherwise
                // build a default from the same target, config and context, then register this
                // actor for its data updates.
                if (appDataProvider != null) {
                    mAppDataProvider = appDataProvider;
                } else {
                    mAppDataProvider = new AppDataProvider("AppDataProvider", target, config, mContext);
                }
                mAppDataProvider.addObserver(finalThis);

                if (deviceDataProvider != null) {
                    mDeviceDataProvider = deviceDataProvider;
                } else {
                    mDeviceDataProvider = new DeviceDataProvider("DeviceDataProvider", target, config, mContext);
                }
                mDeviceDataProvider.addObserver(finalThis);

                if (locationDataProvider != null) {
                    mLocationDataProvider = locationDataProvider;
                } else {
                    mLocationDataProvider = new LocationDataProvider("LocationDataProvider", target, config, mContext);
                }
                mLocationDataProvider.addObserver(finalThis);

                if (reachabilityDataProvider != null) {
                    mReachabilityDataprovider = reachabilityDataProvider;
                } else {
                    mReachabilityDataprovider = new ReachabilityDataProvider("ReachabilityDataProvider", target, config, mContext);
                }
                mReachabilityDataprovider.addObserver(finalThis);

                if (vnodeDataProvider != null) {
                    mVNodeDataProvider = vnodeDataProvider;
                } else {
                    mVNodeDataProvider = new VNodeDataProvider("VNodeDataProvider",
                            target, config, mContext, null);
                }

                if (vnodeDataProvider != null) {
                    mVNodeDataProvider = vnodeDataProvider;
                } else {
                    mVNodeDataProvider = new VNodeDataProvider("VNodeDataProvider",
                            target, config, mContext, null);
                }

                if (lifecycleDataProvider != null) {
                    mLifeCycleDataProvider = lifecycleDataProvider;
                } else {
                    mLifeCycleDataProvider = new LifeCycleDataProvider("LifeCycleDataProvider", target, config, application);
                }
                mLifeCycleDataProvider.addObserver(finalThis);
                // The location provider also listens to lifecycle changes, so location refreshing
                // can follow the app state.
                mLifeCycleDataProvider.addObserver(mLocationDataProvider);


                if (bcookieProvider != null) {
                    mBCookieProvider = bcookieProvider;
                } else {
                    mBCookieProvider = BCookieProviderFactory.create(mContext);
                }
                // The bridge must exist before any listener fires, since onCookieChanged and
                // onReceived on this actor call into it.
                mI13NJSBridge = new I13NJSBridge(target, "I13NJSBridge", mBCookieProvider);
                // Every component that needs the cookie values registers as a listener here, so
                // one cookie change fans out to the bridge, this actor, the serializer, the
                // uploader and LogDirect.
                mBCookieProvider.addListener(mI13NJSBridge);
                mBCookieProvider.addListener(finalThis);

                mNetworkSerializer = new NetworkSerializer(target, config, "", mContext, mVNodeDataProvider, mBCookieProvider);
                mBCookieProvider.addListener(mNetworkSerializer);
                mMemoryBuffer = new MemoryBuffer(target, mNetworkSerializer, config, mContext);
                mTransferManager = new TransferManager("TransferManager", target, config, mContext, mVNodeDataProvider, mReachabilityDataprovider);
                mUploader = new Uploader(target, config, mContext, mVNodeDataProvider, mBCookieProvider);
                mBCookieProvider.addListener(mUploader);
                // Uploader and transfer manager observe each other, and the transfer manager also
                // watches the vnode provider, which is how finished uploads and vnode changes
                // reach the file scheduling.
                mUploader.addObserver(mTransferManager);
                mTransferManager.addObserver(mUploader);
                mVNodeDataProvider.addObserver(mTransferManager);

                mLogDirect  = new LogDirect(target, mReachabilityDataprovider, mBCookieProvider, mAppDataProvider, mDeviceDataProvider, mVNodeDataProvider, mConfig, mContext);
                mBCookieProvider.addListener(mLogDirect);

                LogParams logParams = new LogParams();
                logParams.addPair("_yinitcnt", numOfInits);
                // True when a previous run left timestamps in QUEUE_KEY, meaning events were
                // logged there before its deferred queue ever resumed; the diagnostic event then
                // carries "_deferred" = 1.
                if (checkPreviousQueueTS()) {
                    logParams.addPair("_deferred", 1);
                    clearPreviousQueueTS();
                }

                // Keys left in the event audit preferences are reported as one string, e.g. keys a
                // and b become "[a, b]", and the audit file is then wiped so they are reported
                // only once.
                final String unflushedEventExists = checkUnflushedEventExists();
                if (!Utils.isEmpty(unflushedEventExists)) {
                    logParams.addPair("_memev", unflushedEventExists);
                    cleanupUnflushedEventTS();
                }

                // Queued like any other event, so it is held in the paused deferred queue until
                // the required data arrives.
                logDiagnosticEvent("init", logParams);

                // Started last, so no timer flush fires before the memory buffer exists.
                startTimer();
            }
        });
    }

    /**
     * Returns true if the stored set has more than one entry or lacks this run's timestamp.
     * Example: stored {"1000"} with sInitTimeStamp 2000 gives true; stored {"2000"} alone gives
     * false, since that entry belongs to this run. Any preference error yields false.
     */
    private boolean checkPreviousQueueTS() {
        boolean ret = false;
        try {
            Set<String> lastTimestamps = mContext.getApplicationContext().getSharedPreferences(shared_preference_file, Context.MODE_PRIVATE).getStringSet(QUEUE_KEY, null);
            if (lastTimestamps != null && !lastTimestamps.isEmpty()) {
                if (lastTimestamps.size() > 1 || !lastTimestamps.contains(new Long(sInitTimeStamp).toString())) {
                    ret = true;
                }
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Keeps only this run's timestamp if it is already stored, otherwise drops the key; a missing
     * or empty set leaves preferences untouched.
     */
    private void clearPreviousQueueTS() {
        try {
            Set<String> lastTimestamps = mContext.getApplicationContext().getSharedPreferences(shared_preference_file, Context.MODE_PRIVATE).getStringSet(QUEUE_KEY, null);
            if (lastTimestamps != null && lastTimestamps.size() != 0) {
                if (lastTimestamps.contains(String.valueOf(sInitTimeStamp))) {
                    Set<String> cleanUpSet = new HashSet<>();
                    cleanUpSet.add(String.valueOf(sInitTimeStamp));
                    mEditor.putStringSet(QUEUE_KEY, cleanUpSet);
                } else {
                    mEditor.remove(QUEUE_KEY);
                }
                mEditor.apply();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns null when the audit file is empty or cannot be read, otherwise the bracketed,
     * comma-separated list of its keys.
     */
    private String checkUnflushedEventExists() {
        String auditIdentifier = sPackageName + "I13NEVENTAUDIT";
        String unflusedEvents = null;
        try {
            SharedPreferences memoryBuffer = mContext.getApplicationContext().getSharedPreferences(auditIdentifier, Context.MODE_PRIVATE);
            Map<String, ?> unflusedEventMap = memoryBuffer.getAll();
            Set<String> unflushedEvents = unflusedEventMap.keySet();
            if (unflushedEvents != null && unflushedEvents.size() != 0) {
                unflusedEvents = Arrays.toString(unflushedEvents.toArray());
            }
        } catch (Exception e) {

        }
        return unflusedEvents;
    }

    private void cleanupUnflushedEventTS() {
        String auditIdentifier = sPackageName + "I13NEVENTAUDIT";
        try {
            mContext.getApplicationContext().getSharedPreferences(auditIdentifier, Context.MODE_PRIVATE).edit().clear().apply();
        } catch (Exception e) {

        }
    }

    /**
     * Queued on the actor so the call works from any thread; if it runs before the location
     * provider exists, the request is dropped with an error log.
     */
    public void enableLocationTracking(final boolean enabled) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                if (mLocationDataProvider != null) {
                    mLocationDataProvider.enableLocationTracking(enabled);
                } else {
                    Logger.e(TAG, "YI13N is not initialized yet, please try again later");
                }
            }
        });
    }


    /**
     * Written with apply, so the count is stored asynchronously; failures including a null editor
     * are ignored.
     */
    private void saveInitNumber(long numOfInits) {
        try {
            mEditor.putLong(COUNT_NUMBER_KEY, numOfInits);
            mEditor.apply();
        } catch (Exception e) {

        }
    }

    /**
     * Defaults to 1 both when the key is absent and when preferences cannot be opened, so a first
     * run and a failed read look the same.
     */
    private long readInitCountNum() {
        long count = 1;
        try {
            SharedPreferences mSharedPreference = mContext.getApplicationContext().getSharedPreferences(shared_preference_file, Context.MODE_PRIVATE);
            count = mSharedPreference.getLong(COUNT_NUMBER_KEY, 1);
        } catch (Exception e) {

        }
        return count;
    }


    @Override
    public CookieDataHolder getCookieData() {
        // Returns null with an error until the async init has created the bridge; afterwards the
        // bridge supplies the data.
        if (mI13NJSBridge == null) {
            Logger.e(TAG, "YI13N is not initialized. Please wait till YI13N has been initialized");
            return null;
        }
        return mI13NJSBridge.getCookieData();
    }

    /**
     * - YI13NApi interfaces
     */
    @Override
    public void flush() {
        if (mDeferredQueue == null) {
            Logger.e(TAG, "DeferredQueue is nil. Please wait till YI13N has been initialized");
            return;
        }
        // Runs on the deferred queue, not the actor, so a flush is ordered after all events queued
        // before it and does nothing until the queue has been resumed.
        mDeferredQueue.runAsync(new Runnable() {
            @Override
            public void run() {
                mMemoryBuffer.flushToDisk(null);
            }
        });

    }

    @Override
    public void forceRefreshAsync(final CompletionCallback callback) {
        // Shared counter for the ten provider callbacks below; the updateData task runs exactly
        // when the tenth completion arrives, regardless of order. Callbacks may arrive on other
        // threads, hence the synchronized blocks.
        final int[] runCounter = new int[1];
        final Runnable updateData = new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "All callbacks for YI13N forcerefresh async will be triggered");
                // Completes every waiting caller with code 0 and clears the list, which lets the
                // next forceRefreshAsync start a new round.
                if (mCallbackArray != null) {
                    for (CompletionCallback cb : mCallbackArray) {
                        cb.onCompleted(0);
                        mCallbackArray = null;
                    }
                }
            }
        };

        final YI13NImpl finalThis = this;
        runAsync(new Runnable() {
            @Override
            public void run() {
                if (mCallbackArray == null) {
                    mCallbackArray = new ArrayList();
                }
                if (callback != null) {
                    mCallbackArray.add(callback);
                }
                // A size above one means a refresh is already running; the new callback was
                // appended and will be completed by that round.
                if (mCallbackArray.size() > 1) {
                    return;
                }
                // Ten refreshes are started: lifecycle, device, app, reachability, vnode,
                // uploader, transfer manager, location, cookie provider and LogDirect; the count
                // of 10 in each callback has to match this list if one is added or removed.
                mLifeCycleDataProvider.forceRefresh(new Callback.ForceRefreshCallback() {
                    @Override
                    public void onCompleted(int code) {
                        Logger.d(TAG, "Callback from lifecycle data provider triggered");
                        synchronized (runCounter) {
                            runCounter[0]++;
                            if (runCounter[0] == 10) {
                                finalThis.runAsync(updateData);
                            }
                        }
                    }
                });

                mDeviceDataProvider.forceRefresh(new Callback.ForceRefreshCallback() {
                    @Override
                    public void onCompleted(int code) {
                        Logger.d(TAG, "Callback from device data provider triggered");
                        synchronized (runCounter) {
                            runCounter[0]++;
                            if (runCounter[0] == 10) {
                                finalThis.runAsync(updateData);
                            }
                        }
                    }
                });

                mAppDataProvider.forceRefresh(new Callback.ForceRefreshCallback() {
                    @Override
                    public void onCompleted(int code) {
                        Logger.d(TAG, "Callback from app data provider triggered");
                        synchronized (runCounter) {
                            runCounter[0]++;
                            if (runCounter[0] == 10) {
                                finalThis.runAsync(updateData);
                            }
                        }
                    }
                });

                mReachabilityDataprovider.forceRefresh(new Callback.ForceRefreshCallback() {
                    @Override
                    public void onCompleted(int code) {
                        Logger.d(TAG, "Callback from reachability data provider triggered");
                        synchronized (runCounter) {
                            runCounter[0]++;
                            if (runCounter[0] == 10) {
                                finalThis.runAsync(updateData);
                            }
                        }
                    }
                });

                mVNodeDataProvider.forceRefresh(new Callback.ForceRefreshCallback() {
                    @Override
                    public void onCompleted(int code) {
                        Logger.d(TAG, "Callback from vnode data provider triggered");
                        synchronized (runCounter) {
                            runCounter[0]++;
                            if (runCounter[0] == 10) {
                                finalThis.runAsync(updateData);
                            }
                        }
                    }
                });


                mUploader.forceRefresh(new Callback.ForceRefreshCallback() {
                    @Override
                    public void onCompleted(int code) {
                        Logger.d(TAG, "Callback from uploader triggered");
                        synchronized (runCounter) {
                            runCounter[0]++;
                            if (runCounter[0] == 10) {
                                finalThis.runAsync(updateData);
                            }
                        }
                    }
                });

                mTransferManager.forceRefresh(new Callback.TMForceRefreshCallback() {
                    @Override
                    public void onCompleted(int code, int remainingQuenes) {
                        Logger.d(TAG, "Callback from transfer manager triggered");
                        // The transfer manager callback also reports how many queued files are
                        // left, which is stored before counting the completion.
                        mNumOfRemainingFiles = remainingQuenes;
                        synchronized (runCounter) {
                            runCounter[0]++;
                            if (runCounter[0] == 10) {
                                finalThis.runAsync(updateData);
                            }
                        }
                    }
                });

                mLocationDataProvider.forceRefresh(new Callback.ForceRefreshCallback() {
                    @Override
                    public void onCompleted(int code) {
                        Logger.d(TAG, "Callback from location data provider triggered");
                        synchronized (runCounter) {
                            runCounter[0]++;
                            if (runCounter[0] == 10) {
                                finalThis.runAsync(updateData);
                            }
                        }
                    }
                });

                mBCookieProvider.forceRefresh(new CookieProvider.BCookieCallback() {
                    @Override
                    public void onCompleted(int i, CookieProvider cookieProvider) {
                        Logger.d(TAG, "Callback from bcookie provider triggered");
                        synchronized (runCounter) {
                            runCounter[0]++;
                            if (runCounter[0] == 10) {
                                finalThis.runAsync(updateData);
                            }
                        }
                    }
                });

                mLogDirect.forceRefresh(new Callback.ForceRefreshCallback() {
                    @Override
                    public void onCompleted(int code) {
                        Logger.d(TAG, "Callback from Log Direct triggered");
                        synchronized (runCounter) {
                            runCounter[0]++;
                            if (runCounter[0] == 10) {
                                finalThis.runAsync(updateData);
                            }
                        }
                    }
                });

            }
        });

    }

    @Override
    public void setBatchParam(final String key, final String value) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                // Copy-on-write: existing pairs go into a fresh object, the new pair is put last,
                // and the field is swapped. Values are copied through optString, so an integer set
                // earlier becomes a string here; for example gps_version 12 becomes "12" on the
                // next rewrite.
                JSONObject newJson = new JSONObject();

                if (mBatchParameter != null) {
                    Iterator<String> itr = mBatchParameter.keys();
                    while (itr.hasNext()) {
                        String child = itr.next();
                        String val = mBatchParameter.optString(child);
                        try {
                            newJson.put(child, val);
                        } catch (JSONException e) {

                            Logger.e(TAG, "Error happened when iterating the old bp", e);
                        }
                    }
                }
                try {
                    newJson.put(key, value);
                } catch (JSONException e) {

                    Logger.e(TAG, "Error happened when setting the new bp", e);
                }

                mBatchParameter = newJson;
            }
        });
    }

    @Override
    public void removeBatchParam(final String key) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                JSONObject newJson = new JSONObject();
                if(mBatchParameter != null) {
                    Iterator<String> itr = mBatchParameter.keys();
                    while (itr.hasNext()) {
                        String child = itr.next();
                        if (child.equals(key)) {
                            continue;
                        }
                        String val = mBatchParameter.optString(child);
                        try {
                            newJson.put(child, val);
                        } catch (JSONException e) {
                            Logger.e(TAG, "Error happened when iterating the old bp", e);
                        }
                    }
                }
                mBatchParameter = newJson;
            }
        });
    }

    /**
     * Blocks the caller until the actor has read the value, so it sees every batch change queued
     * before it; a missing key yields optString's default rather than null.
     */
    public String getBatchParamValue(final String key) {
        final String[] ret = new String[1];
        runSync(new Runnable() {
            @Override
            public void run() {
                ret[0] = mBatchParameter.optString(key);
            }
        });
        return ret[0];
    }

    /**
     * Same copy-on-write rebuild as the String overload, but the new value is stored as a number
     * until some later rewrite turns it into a string.
     */
    @Override
    public void setBatchParam(final String key, final Integer value) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                JSONObject newJson = new JSONObject();

                if (mBatchParameter != null) {
                    Iterator<String> itr = mBatchParameter.keys();
                    while (itr.hasNext()) {
                        String child = itr.next();
                        String val = mBatchParameter.optString(child);
                        try {
                            newJson.put(child, val);
                        } catch (JSONException e) {
                            Logger.e(TAG, "Error happened when iterating the old bp", e);
                        }
                    }
                }

                try {
                    newJson.put(key, value);
                } catch (JSONException e) {
                    Logger.e(TAG, "Error happened when setting the new bp", e);
                }

                mBatchParameter = newJson;
            }
        });
    }


    /**
     * Empty id removes both user id parameters and returns true; a non-empty id with a non-empty
     * type sets both and returns true; a non-empty id with an empty type changes nothing and
     * returns false.
     */
    public boolean setCustomUID(String custom_id, String custom_id_type) {
        if (Utils.isEmpty(custom_id)) {
            removeBatchParam("user_id");
            removeBatchParam("user_id_type");
            return true;
        } else if (!Utils.isEmpty(custom_id_type)) {
            setBatchParam("user_id_type", custom_id_type);
            setBatchParam("user_id", custom_id);
            return true;
        }
        return false;
    }

    /**
     * Stores the value under "prop" using the same copy-and-replace rebuild as setBatchParam.
     */
    public void setOneTrackProperty(final int trackProperty) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                JSONObject newJson = new JSONObject();

                if (mBatchParameter != null) {
                    Iterator<String> itr = mBatchParameter.keys();
                    while (itr.hasNext()) {
                        String child = itr.next();
                        String val = mBatchParameter.optString(child);
                        try {
                            newJson.put(child, val);
                        } catch (JSONException e) {
                            Logger.e(TAG, "Error happened when iterating the old bp", e);
                        }
                    }
                }

                try {
                    newJson.put("prop", trackProperty);
                } catch (JSONException e) {
                    Logger.e(TAG, "Error happened when setting the new bp", e);
                }
                mBatchParameter = newJson;
            }
        });
    }

    @Override
    public void setDownloadDistributor(final String distributor_id) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                JSONObject newJson = new JSONObject();

                if (mBatchParameter != null) {
                    Iterator<String> itr = mBatchParameter.keys();
                    while (itr.hasNext()) {
                        String child = itr.next();
                        String val = mBatchParameter.optString(child);
                        try {
                            newJson.put(child, val);
                        } catch (JSONException e) {
                            Logger.e(TAG, "Error happened when iterating the old bp", e);
                        }
                    }
                }
                try {
                    newJson.put("_dtr", distributor_id);
                } catch (JSONException e) {

                    Logger.e(TAG, "Error happened when setting the new bp", e);
                }

                mBatchParameter = newJson;
            }
        });
    }

    @Override
    public void setDownloadReferrer(final String referrer) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                JSONObject newJson = new JSONObject();

                if (mBatchParameter != null) {
                    Iterator<String> itr = mBatchParameter.keys();
                    while (itr.hasNext()) {
                        String child = itr.next();
                        String val = mBatchParameter.optString(child);
                        try {
                            newJson.put(child, val);
                        } catch (JSONException e) {

                            Logger.e(TAG, "Error happened when iterating the old bp", e);
                        }
                    }
                }
                try {
                    newJson.put("_pnr", referrer);
                } catch (JSONException e) {

                    Logger.e(TAG, "Error happened when setting the new bp", e);
                }

                mBatchParameter = newJson;
            }
        });
    }

    @Override
    public void setDownloadPartner(final String publisher) {
        runAsync(new Runnable() {
            @Override
            public void run() {

                JSONObject newJson = new JSONObject();

                if (mBatchParameter != null) {
                    Iterator<String> itr = mBatchParameter.keys();
                    while (itr.hasNext()) {
                        String child = itr.next();
                        String val = mBatchParameter.optString(child);
                        try {
                            newJson.put(child, val);
                        } catch (JSONException e) {

                            Logger.e(TAG, "Error happened when iterating the old bp", e);
                        }
                    }
                }

                try {
                    newJson.put("tsrc", publisher);
                } catch (JSONException e) {

                    Logger.e(TAG, "Error happened when setting the new bp", e);
                }

                mBatchParameter = newJson;
            }
        });
    }

    /**
     * Empty name or value is rejected on the caller's thread; otherwise the cookie is built for
     * CookieConfig.cookieDomain and handed to the cookie provider on the actor, with a non-zero
     * completion code only logged.
     */
    public void setCookieValue(String name, String value) {
        if (Utils.isEmpty(name) || Utils.isEmpty(value)) {
            Logger.e(TAG, "Cookie name and value cannot be empty");
            return;
        }
        runAsync(new Runnable() {
            @Override
            public void run() {
                List<HttpCookie> cookies = new ArrayList<HttpCookie>();
                cookies.add(BCookieProviderFactory.createCookie(name, value, CookieConfig.cookieDomain));
                mBCookieProvider.setCookies(cookies, new CookieProvider.BCookieCallback() {
                    @Override
                    public void onCompleted(int code, CookieProvider cookieProvider) {
                        if (code != 0) {
                            Logger.e(TAG, "Failed to set cookies in CookieProvider");
                        }
                    }
                });
            }
        });
    }

    /**
     * Blocks until the actor reads the provider's current cookie store; returns null if the
     * provider has no cookie data yet.
     */
    public CookieStore getCookies() {
        final CookieStore[] cookieStores = new CookieStore[1];
        runSync(new Runnable() {
            @Override
            public void run() {
                if (mBCookieProvider.getCookieData() != null) {
                    cookieStores[0] = mBCookieProvider.getCookieData().cookies;
                }
            }
        });
        return cookieStores[0];
    }

    @Override
    public void trackWebView(final WebView webView, final CompletionCallback callback) {
        // Returns without calling the callback when the deferred queue is missing; a null WebView
        // instead completes the callback with -1.
        if (mDeferredQueue == null) {
            Logger.e(TAG, "DeferredQueue is nil. Please wait till YI13N has been initialized");
            return;
        }
        if (webView == null) {
            Logger.e(TAG, "WebView cannot be null. Please setup WebView");
            if (callback != null) {
                callback.onCompleted(-1);
            }
            return;
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // WebView settings and CookieManager are touched on the main looper, as Android requires
        // for WebView access.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                webView.getSettings().setJavaScriptEnabled(true);
                final String userAgentString = webView.getSettings().getUserAgentString();

                // only add tag once
                if (Utils.isEmpty(userAgentString) || !userAgentString.endsWith("[vmgApp]")) {
                    String customUserAgentString = userAgentString;
                    if (Utils.isEmpty(userAgentString)) {
                        customUserAgentString = " [vmgApp]";
                    } else {
                        //add suffix the default UA string
                        customUserAgentString = customUserAgentString + " [vmgApp]";
                    }
                    webView.getSettings().setUserAgentString(customUserAgentString);
                }

                // enable cookies to go through the webview
                CookieManager cookieManager = null;
                try
                {
                    cookieManager = CookieManager.getInstance();
                }
                catch (Exception ex) {
                    Logger.d(TAG,"Failed to get an instance of CookieManager");
                }

                if (cookieManager != null) {
                    cookieManager.setAcceptCookie(true);
                    // Third-party cookies are enabled per WebView, so each tracked WebView needs
                    // this call.
                    cookieManager.setAcceptThirdPartyCookies(webView, true);
                }
                // The bridge is created by the async init on the actor queue, so tracking is
                // queued behind it.
                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        mI13NJSBridge.trackWebView(callback);
                    }
                });
            }
        });
    }

    /**
     * Null observers are ignored; the registration is queued on the actor so it lands after the
     * bridge has been created.
     */
    public void addCookieChangeObserver(YI13NApi.CookieChangeObserver observer) {
        if (observer == null) {
            return;
        }
        runAsync(new Runnable() {
            @Override
            public void run() {
                mI13NJSBridge.addCookieChangeObserver(observer);
            }
        });
    }

    /**
     * Mirror of addCookieChangeObserver: null is ignored and removal runs on the actor.
     */
    public void removeCookieChangeObserver(YI13NApi.CookieChangeObserver observer) {
        if (observer == null) {
            return;
        }
        runAsync(new Runnable() {
            @Override
            public void run() {
                mI13NJSBridge.removeCookieChangeObserver(observer);
            }
        });
    }

    @Override
    public int getFirstVisitTimestamp() {
        if (mContext == null)
            return -1;
        SharedPreferences p = mContext.getSharedPreferences("yi13n_ywa_session_data", Context.MODE_PRIVATE);
        if (p != null) {
            return p.getInt("fv", -1);
        } else {
            return -1;
        }
    }

    @Override
    public void logLifeCycleEvent(final LifeCycleEvent lifeCycleEvent, final LogParams logParams) {
        logEvent(lifeCycleEvent.toString(), logParams);

        // Start and active events also trigger a flush, queued after the event on the deferred
        // queue.
        if (LifeCycleEvent.APP_START.toString().equals(lifeCycleEvent.toString()) ||
                LifeCycleEvent.APP_ACTIVE.toString().equals(lifeCycleEvent.toString())) {
            flush();
        }

        runAsync(new Runnable() {
            @Override
            public void run() {

                // Runs on the actor so the check and set of mFirstAppResumeEventSent do not race
                // with onReceived, which uses the same flag.
                if (!mFirstAppResumeEventSent &&
                        LifeCycleEvent.APP_ACTIVE.toString().equals(lifeCycleEvent.toString())) {
                    logInternalEvent("I13NAPPRES", null);
                    mFirstAppResumeEventSent = true;
                }
            }
        });
    }

    @Override
    public void logEvent(String eventName, LogParams logParams) {
        // Convenience overloads below all funnel into the private logEvent, differing only in
        // event type, space id (defaulting to the configured app space id) and which optional
        // parts are passed.
        logEvent(null, EventType.EVENT, mAppSpaceId, eventName, logParams, null, null, null, false);
    }

    @Override
    public void logEvent(long spaceId, String eventName, LogParams logParams) {
        logEvent(null, EventType.EVENT, spaceId, eventName, logParams, null, null, null, false);
    }

    @Override
    public void logEvent(long spaceId, String eventName, LogParams logParams, ViewParams viewParams) {
        logEvent(null, EventType.EVENT, spaceId, eventName, logParams, viewParams, null, null, false);
    }

    @Override
    public void logClick(long spaceId, LogParams logParams, ClickInfo clickInfo) {
        logEvent(null, EventType.CLICK, spaceId, null, logParams, null, clickInfo, null, false);
    }

    @Override
    public void logScreenview(String screenName, LogParams logParams) {
        logEvent(screenName, EventType.PAGEVIEW, mAppSpaceId, null, logParams, null, null, null, false);
    }

    @Override
    public void logScreenview(String screenName, long spaceId, LogParams logParams) {
        logEvent(screenName, EventType.PAGEVIEW, spaceId, null, logParams, null, null, null, false);
    }

    @Override
    public void logScreenview(String screenName, long spaceId, LogParams logParams, ViewParams viewParams) {
        logEvent(screenName, EventType.PAGEVIEW, spaceId, null, logParams, viewParams, null, null, false);
    }

    @Override
    public void logTelemetry(TelemetryType telemetryType, String jsonData) {

        try{
            // The parsed object is used only to validate; invalid JSON logs an error and drops the
            // event, while valid input is passed on as the original string.
            JSONObject json = new JSONObject(jsonData);
            logEvent(null, EventType.TELEMETRY, mAppSpaceId, null, null, null, null, new TelemetryData(telemetryType, jsonData), false);
        } catch (JSONException e) {
            Logger.e(TAG, "Telemetry data is not valid");
        }
    }

    /**
     * Copies the map into LogParams and defers to the LogParams overload; a null map gives an
     * empty parameter set.
     */
    public void logLocation(Location location, Map<String, String> customParams) {
        setQueueTS();
        LogParams logParams = new LogParams();
        if (customParams != null) {
            for (String key : customParams.keySet()) {
                logParams.addPair(key, customParams.get(key));
            }
        }
        logLocation(location, logParams);
    }
    /**
     * The override result comes back on the provider's callback and is posted onto the actor
     * before use, so mLocationData is written from the actor like in onReceived.
     */
    public void logLocation(final Location loc, final LogParams customParams) {
        setQueueTS();
        final YI13NImpl finalThis = this;
        runAsync(new Runnable() {
            @Override
            public void run() {
                mLocationDataProvider.forceOverride(loc, customParams, new Callback.LocationDataForceOverrideCallback() {
                    @Override
                    public void onCompleted(int code, LocationData location) {
                        finalThis.runAsync(new Runnable() {
                            @Override
                            public void run() {
                                mLocationData = location;
                                // Forces location onto this event by passing locationRequired
                                // true, so the overridden location is attached even when location
                                // logging is off.
                                logEvent(null, EventType.EVENT, mAppSpaceId, "locationData", null, null, null, null, true);
                            }
                        });
                    }
                });
            }
        });
    }


    /**
     * Bypasses the memory buffer: LogDirect receives the event with the current batch parameters
     * and a sampling percentage. The timestamp is split on the caller's thread, e.g. 12345 ms
     * gives 12 s and 345 ms, so a delay on the paused queue does not change it.
     */
    public void logDirectEvent(final String eventName, final LogParams logParams, final int samplingPercentage) {
        setQueueTS();
        if (mDeferredQueue == null) {
            Logger.e(TAG, "DeferredQueue is nil. Please wait till YI13N has been initialized");
        }
        long currentTime = System.currentTimeMillis();
        final int timestampInSeconds = (int) (currentTime / 1000);
        final int timestampInMilliseconds= (int) (currentTime % 1000);
        mDeferredQueue.runAsync(new Runnable() {
                @Override
                public void run() {
                    mLogDirect.logDirectEvent(eventName, logParams, mBatchParameter, samplingPercentage, timestampInSeconds, timestampInMilliseconds);
                }
        });
    }
    /**
     * Same as the overload above, with an explicit host name forwarded to LogDirect.
     */
    public void logDirectEvent(final String eventName, final LogParams logParams, final int samplingPercentage, final String hostName) {
        setQueueTS();
        if (mDeferredQueue == null) {
            Logger.e(TAG, "DeferredQueue is nil. Please wait till YI13N has been initialized");
        }
        long currentTime = System.currentTimeMillis();
        final int timestampInSeconds = (int) (currentTime / 1000);
        final int timestampInMilliseconds= (int) (currentTime % 1000);
        mDeferredQueue.runAsync(new Runnable() {
            @Override
            public void run() {
                mLogDirect.logDirectEvent(eventName, logParams, mBatchParameter, samplingPercentage, timestampInSeconds, timestampInMilliseconds, hostName);
            }
        });
    }

    /**
     * Tags the parameters as SDK-generated data quality events; a supplied LogParams is changed in
     * place, so callers see the added pairs afterwards.
     */
    protected void logDiagnosticEvent(final String eventName, final LogParams logParams) {
        if (logParams == null) {
            LogParams paramObject = new LogParams();
            paramObject.addPair("etrg", "dataquality");
            paramObject.addPair("usergenf", Boolean.FALSE);
            paramObject.addPair("sdk_name", "yi13n");
            logEvent(eventName, paramObject);
        } else {
            logParams.addPair("etrg", "dataquality");
            logParams.addPair("usergenf", Boolean.FALSE);
            logParams.addPair("sdk_name", "yi13n");
            logEvent(eventName, logParams);
        }
    }

    /**
     * Sent only when the production flag was set by the async init, so calls made before that init
     * has run, or in a non-production devmode, are dropped; LogDirect is asked for 100 percent
     * sampling.
     */
    protected void logInternal(final String errorReason, final LogParams logParams) {
        if (mProdFlagForLogInternal) {
            if (mDeferredQueue == null) {
                Logger.e(TAG, "DeferredQueue is nil. Please wait till YI13N has been initialized");
            }
            long currentTime = System.currentTimeMillis();
            final int timestampInSeconds = (int) (currentTime / 1000);
            final int timestampInMilliseconds= (int) (currentTime % 1000);
            mDeferredQueue.runAsync(new Runnable() {
                @Override
                public void run() {
                    mLogDirect.logInternal(errorReason, logParams, mBatchParameter, 100, timestampInSeconds, timestampInMilliseconds);
                }
            });
        }
    }

    /**
     * Sends only while the given date is still in the future; a null date sends nothing.
     */
    protected void logInternalEvent(final String eventName, final LogParams logParams, final Date auditExpDate) {

        if (auditExpDate != null) {
            Date currentDate = new Date();
            if (auditExpDate.after(currentDate)) {
                logInternalEvent(eventName, logParams);
            }
        }
    }

    /**
     * Same production gate and 100 percent sampling as logInternal, but routed to LogDirect's
     * internal event path.
     */
    protected void logInternalEvent(final String eventName, final LogParams logParams) {
        if (mProdFlagForLogInternal) {
            if (mDeferredQueue == null) {
                Logger.e(TAG, "DeferredQueue is nil. Please wait till YI13N has been initialized");
            }
            long currentTime = System.currentTimeMillis();
            final int timestampInSeconds = (int) (currentTime / 1000);
            final int timestampInMilliseconds = (int) (currentTime % 1000);
            mDeferredQueue.runAsync(new Runnable() {
                @Override
                public void run() {
                    mLogDirect.logInternalEvent(eventName, logParams, mBatchParameter, 100, timestampInSeconds, timestampInMilliseconds);
                }
            });
        }
    }

    /**
     * First logging call of the instance adds sInitTimeStamp to the stored set, keeping entries
     * left by earlier runs; resumeDeferredQueue later removes the whole key. An entry still
     * present at the next start therefore shows events that never left a paused queue. The flag is
     * set even if the write fails, so it is never retried.
     */
    private void setQueueTS() {
        if (!mIsQueueFlagSet) {
            try {
                Set<String> timestamps = mContext.getApplicationContext().getSharedPreferences(shared_preference_file, Context.MODE_PRIVATE).getStringSet(QUEUE_KEY, null);
                if (timestamps != null && timestamps.size() != 0) {
                    Set<String> newTimestamps = new HashSet<>();
                    newTimestamps.add(String.valueOf(sInitTimeStamp));
                    newTimestamps.addAll(timestamps);
                    mEditor.putStringSet(QUEUE_KEY, newTimestamps);
                } else {
                    // new timestamp set
                    Set<String> newTimestamps = new HashSet<>();
                    newTimestamps.add(String.valueOf(sInitTimeStamp));
                    mEditor.putStringSet(QUEUE_KEY, newTimestamps);
                }
                mEditor.apply();
            } catch (Exception e) {

            }
            mIsQueueFlagSet = true;
        }
    }

    private void logEvent(final String pageName,
                          final EventType type,
                          final long spaceid, final String eventName,
                          final LogParams pageParams,
                          final ViewParams viewParams,
                          final ClickInfo clickInfo,
                          final TelemetryData telemetryData,
                          final boolean locationRequired) {
        // Called before the null check, so the run is recorded as having pending events even if
        // the event is then rejected.
        setQueueTS();
        if (mDeferredQueue == null) {
            Logger.e(TAG, "DeferredQueue is nil. Please wait till YI13N has been initialized");
            return;
        }
        // Time is captured here, not in the queued task, so events held by the paused queue keep
        // the moment they were logged.
        long currentTime = System.currentTimeMillis();
        final int timestampInSeconds = (int) (currentTime / 1000);
        final int timestampInMilliseconds= (int) (currentTime % 1000);


        mDeferredQueue.runAsync(new Runnable() {
            @Override
            public void run() {
                // Location is attached when the caller requires it, or when location logging is
                // enabled and the event is an app start or app active (matched case-insensitively
                // by name); all other events get null location.
                Event event;
                if (locationRequired) {
                    event = new Event(type,
                            spaceid,
                            pageName,
                            eventName,
                            pageParams,
                            viewParams,
                            clickInfo,
                            mBatchParameter,
                            timestampInSeconds,
                            timestampInMilliseconds,
                            mLocationData,
                            mReachabilityData,
                            mDeviceData,
                            mCookieData,
                            mAppData,
                            telemetryData,
                            mConfig,
                            mSequenceNo
                            );
                } else if (mLocationDataProvider.isLocationLoggingEnabled()
                        && (LifeCycleEvent.APP_START.toString().equalsIgnoreCase(eventName)
                        || LifeCycleEvent.APP_ACTIVE.toString().equalsIgnoreCase(eventName))) {
                    event = new Event(type,
                            spaceid,
                            pageName,
                            eventName,
                            pageParams,
                            viewParams,
                            clickInfo,
                            mBatchParameter,
                            timestampInSeconds,
                            timestampInMilliseconds,
                            mLocationData,
                            mReachabilityData,
                            mDeviceData,
                            mCookieData,
                            mAppData,
                            telemetryData,
                            mConfig,
                            mSequenceNo
                            );
                } else {
                    event = new Event(type,
                            spaceid,
                            pageName,
                            eventName,
                            pageParams,
                            viewParams,
                            clickInfo,
                            mBatchParameter,
                            timestampInSeconds,
                            timestampInMilliseconds,
                            null,
                            mReachabilityData,
                            mDeviceData,
                            mCookieData,
                            mAppData,
                            telemetryData,
                            mConfig,
                            mSequenceNo
                            );
                }
                // Incremented only after the event has taken its number, so numbers run 1, 2, 3 in
                // deferred-queue order.
                mSequenceNo++;
                mMemoryBuffer.addEvent(event);
            }
        });
    }

    /**
     * Resumes only once all four of app, device, reachability and cookie data have arrived;
     * location and lifecycle data are not required. Called after every capsule update, so
     * whichever arrives last triggers it.
     */
    private void resumeDeferredQueue() {
        if (mIsDeferredQueuePaused && mAppData != null && mDeviceData != null && mReachabilityData != null && mCookieData != null) {
            Logger.d(TAG, "Deferred queue has been resumed");
            mIsDeferredQueuePaused = false;
            mDeferredQueue.resume();
            // After the queue runs, this run no longer has stuck events, so its timestamps are
            // removed and the next start will not report "_deferred".
            clearAllQueueTS();
        }
    }

    private void clearAllQueueTS() {
        try {
            mEditor.remove(QUEUE_KEY);
            mEditor.apply();
        } catch (Exception e) {}
    }

    /**
     * - Private methods
     */
    private void startTimer() {
        // Single-threaded scheduler separate from the actor; its task only calls flush, which
        // queues the real work on the deferred queue.
        this.mTimer = Executors.newSingleThreadScheduledExecutor();

        try {
            // A missing or non-numeric "flushfreq" throws here and falls back to 27.
            mFlushInterval = Integer.parseInt(mConfig.get("flushfreq").toString());
        } catch (Exception e) {
            // set it to default value of 27 in case of configuration error
            mFlushInterval = 27;
        }
        // Clamps the interval: 10 becomes 20, 60 becomes 45, while 30 is kept.
        if (mFlushInterval < 20) {
            mFlushInterval = 20;
        } else if (mFlushInterval > 45) {
            mFlushInterval = 45;
        }
        // First flush fires one interval after start, then every interval after that.
        mTimer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                flush();
            }
        }, mFlushInterval, mFlushInterval, TimeUnit.SECONDS);
    }

    /**
     * - CookieProvider.BCookieListener methods
     */

    @Override
    public void onCookieChanged(CookieProvider cookieProvider, final CookieData cookieData) {
        // Runs on the actor so mCookieData and batch changes are serialized with other updates.
        runAsync(new Runnable() {
            @Override
            public void run() {
                mCookieData = cookieData;
                Logger.d(TAG, "Cookie data has been refreshed");
                if (mCookieData.hashedAdvertiserId != null) {
                    Logger.d(TAG, "Hashed AdvertiserId" + mCookieData.hashedAdvertiserId);
                }
                if (mCookieData.deviceId != null) {
                    Logger.d(TAG, "Device id " + mCookieData.deviceId);
                }
                if (mCookieData.androidId != null) {
                    Logger.d(TAG, "Android Id" + mCookieData.androidId);
                }
                if (mCookieData.bCookie != null) {
                    Logger.d(TAG, "BCookie is not null");
                }
                if (mCookieData.aoCookie != null) {
                    Logger.d(TAG, "AO Cookie is not null");
                }
                // Old session and GUID parameters are cleared first so a cookie change that loses
                // a value does not leave the stale one behind.
                removeBatchParam("_eLSID");
                removeBatchParam("_eSID");
                removeBatchParam("_GUID");
                removeBatchParam("_lGUID");
                String guid = cookieData.guid;
                String lsid = cookieData.lsid;
                // LSID takes priority: with lsid "a", sid "b" and guid "g" the result is _eLSID=a
                // and _lGUID=g, with no _eSID. The GUID is only set alongside one of the session
                // ids, never on its own.
                if (!Utils.isEmpty(lsid)) {
                    setBatchParam("_eLSID", lsid);
                    if (!Utils.isEmpty(guid)) {
                        setBatchParam("_lGUID", guid);
                    }
                } else {
                    String sid = cookieData.sid;
                    if (!Utils.isEmpty(sid)) {
                        setBatchParam("_eSID", sid);
                        if (!Utils.isEmpty(guid)) {
                            setBatchParam("_GUID", guid);
                        }
                    }
                }
                // Cookie data is one of the four capsules the deferred queue waits for, so its
                // arrival may be what releases queued events.
                resumeDeferredQueue();
            }
        });
    }
    /**
     * - data provider observers
     */
    @Override
    public void onReceived(ProviderBase sender, DataCapsuleBase data) {
        final ProviderBase finalSender = sender;
        final DataCapsuleBase finalData = data;
        runAsync(new Runnable() {
            @Override
            public void run() {
                // Dispatches on the concrete provider type; the cast assumes each provider sends
                // its own capsule type, and a sender of none of these types is only logged.
                if (finalSender instanceof AppDataProvider) {
                    mAppData = (AppData) finalData;
                    if (mAppData != null) {
                        // App data also feeds the JS bridge with package, app version and space id
                        // so WebView pages can report them.
                        mI13NJSBridge.setAppInfo(sPackageName, mAppData.mAppVersion, mAppSpaceId);
                    }
                    Logger.d(TAG, "App data has been refreshed ");
                } else if (finalSender instanceof DeviceDataProvider) {
                    mDeviceData = (DeviceData) finalData;
                    Logger.d(TAG, "Device data has been refreshed ");
                } else if (finalSender instanceof LocationDataProvider) {
                    mLocationData = (LocationData) finalData;
                    Logger.d(TAG, "Location data has been refreshed");
                    if (mLocationData != null) {
                        Logger.d(TAG, "Refreshed location data : " + mLocationData.mLatitude);
                    }
                } else if (finalSender instanceof ReachabilityDataProvider) {
                    mReachabilityData = (ReachabilityData) finalData;
                    Logger.d(TAG, "Reachability data has been refreshed ");
                } else if (finalSender instanceof LifeCycleDataProvider) {
                    mLifeCycleData = (LifeCycleData) finalData;
                    Logger.d(TAG, "Lifecycle data has been refreshed ");
                    // Triggers flush to disk when app transitions to these states
                    if (mLifeCycleData.mState == LifeCycleData.ActivityState.ACTIVITY_STOPPED) {
                        flush();
                        Logger.d(TAG, "Triggered flush to disk");
                    }
                    if (mLifeCycleData.mState == LifeCycleData.ActivityState.ACTIVITY_RESUMED) {
                        if (!mFirstAppResumeEventSent) {
                            // Shares mFirstAppResumeEventSent with logLifeCycleEvent, so only the
                            // first of the two paths to see a resume sends this event.
                            logInternalEvent("I13NAPPRES", null);
                            mFirstAppResumeEventSent = true;
                        }
                    }
                    if (mLifeCycleData.mState == LifeCycleData.ActivityState.ACTIVITY_PAUSED) {
                        flush();
                        mMemoryBuffer.resetFlushCounter();
                    }
                    if (mLifeCycleData.mState == LifeCycleData.ActivityState.TRIM_MEMORY_MODERATE) {
                        flush();
                        mMemoryBuffer.resetFlushCounter();
                    }
                    if (mLifeCycleData.mState == LifeCycleData.ActivityState.TRIM_MEMORY_RUNNING_MODERATE) {
                        flush();
                        mMemoryBuffer.resetFlushCounter();
                    }

                } else {
                    Logger.e(TAG, "Unknown data has been refreshed " + String.valueOf(sender));
                }
                // Checked after every update, including lifecycle and location ones, though only
                // app, device, reachability and cookie data decide whether the queue resumes.
                resumeDeferredQueue();
            }
        });
    }

}
