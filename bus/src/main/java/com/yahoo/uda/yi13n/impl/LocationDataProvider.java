/*
 * Builds a LocationData capsule from the freshest last-known device location plus a Wi-Fi access
 * point scan, and publishes it to observers through mData and notifyObservers. init fetches the
 * system location and Wi-Fi managers and connects a Google Play services location client. Its
 * onConnected callback and started or resumed lifecycle events from LifeCycleDataProvider both
 * lead to updateData. updateData checks a chain of gates (config flag, foreground or background
 * permission, location permissions, enabled providers) before reading the passive, network and
 * fused sources. Most work, including those callbacks, is queued through runAsync. forceOverride
 * lets a caller merge its own location into the last published capsule.
 */
package com.yahoo.uda.yi13n.impl;

import com.google.android.gms.location.LocationServices;

import tracking.LogParams;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.yahoo.actorkit.EmbraceBridge;
import com.yahoo.uda.yi13n.internal.Callback;
import com.yahoo.uda.yi13n.internal.DataCapsuleBase;
import com.yahoo.uda.yi13n.internal.LifeCycleData;
import com.yahoo.uda.yi13n.internal.LocationData;
import com.yahoo.uda.yi13n.internal.Observer;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationDataProvider extends ProviderBase
        implements Observer.OnDataChangeObserver, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "LocationDataProvider";

    /**
     * Built lazily in init. isLocationClientAvailable treats it as usable only when it is non-null
     * and connected.
     */
    protected GoogleApiClient mLocationClient;
    protected LocationManager mLocationManager;
    protected WifiManager mWifiManager;
    /**
     * Set true only in onConnected. Until then every init call skips nothing and calls connect
     * again on the existing client.
     */
    protected boolean mIsInitialized = false;

    /**
     * Starts true. The constructor's queued task may turn it off from config, and
     * enableLocationTracking can change it later.
     */
    protected boolean mIsLocationTrackingEnabled = true;
    /**
     * The latest capsule from LifeCycleDataProvider. While it is null, the foreground test fails
     * and only the background permission can allow tracking.
     */
    private LifeCycleData mLifeCycleData;

    public LocationDataProvider(final String providerId, final EmbraceBridge logger, final Properties config,
            final Context androidContext) {
        super(providerId, logger, config, androidContext);
        runAsync(new Runnable() {
            @Override
            public void run() {
                // Only the value "false", in any letter case, disables logging; a missing property
                // or any other value such as "no" leaves it enabled.
                if (LocationDataProvider.this.mProperties.getProperty(
                        "enable_location_logging", "true").equalsIgnoreCase("false"))
                    mIsLocationTrackingEnabled = false;
                else
                    mIsLocationTrackingEnabled = true;
                return;
            }
        });
    }

    private Location getLastKnownGPServiceLocation() {
        // Returns the fused client's last location only when tracking is allowed and the client is
        // connected. Any exception is logged and turned into null, so updateData falls back to the
        // other sources.
        if (!okToTrack())
            return null;

        if (isLocationClientAvailable()) {
            try {
                return LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
            } catch (IllegalStateException e) {
                Logger.w(TAG, "GP service location data retrieval error " + e.toString());
                return null;
            } catch (Exception e) {
                Logger.w(TAG, "GP service location data retrieval error " + e.toString());
                return null;
            }
        } else return null;
    }

    private Location getLastKnownLocationByPassiveProvider() {
        // The passive provider needs the fine permission and the provider enabled; coarse alone is
        // not enough here.
        if (okToTrack() && hasPassivePVPermission())
            return mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        else
            return null;
    }

    private Location getLastKnownNetworkLocation() {
        // Needs fine or coarse permission plus an enabled network provider. A RuntimeException in
        // the check leaves the result false.
        if (okToTrack() && hasNetworkPVPermission())
            return mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        else
            return null;
    }

    /**
     * True only with Wi-Fi state permission, at least one of fine or coarse, and at least one of
     * the network or GPS providers enabled. For example, coarse and Wi-Fi granted with GPS off but
     * network on gives true.
     */
    private boolean hasLocationTrackingPermission() {
        boolean ret = false;
        boolean isNetworkProviderEnabled = false;
        try {
            isNetworkProviderEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (RuntimeException e) {
        }

        boolean isGpsProviderEnabled = false;
        try {
            isGpsProviderEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (RuntimeException e) {
        }

        try {
            int access_fine_location = mContext.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION");
            int access_coarse_location = mContext
                    .checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION");
            int access_wifi_state = mContext.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE");
            if (access_wifi_state != PackageManager.PERMISSION_GRANTED
                    || (access_fine_location != PackageManager.PERMISSION_GRANTED
                            && access_coarse_location != PackageManager.PERMISSION_GRANTED)
                    || (!isNetworkProviderEnabled && !isGpsProviderEnabled))
                ret = false;
            else
                ret = true;
        } catch (RuntimeException e) {
        }

        return ret;
    }

    private boolean hasNetworkPVPermission() {
        boolean ret = false;
        try {
            int access_fine_location = mContext.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION");
            int access_coarse_location = mContext
                    .checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION");
            if (access_fine_location != PackageManager.PERMISSION_GRANTED
                    && access_coarse_location != PackageManager.PERMISSION_GRANTED)
                ret = false;
            else if (!mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                ret = false;
            else
                ret = true;
        } catch (RuntimeException e) {
        }
        return ret;
    }

    private boolean hasPassivePVPermission() {
        boolean ret = false;
        try {
            int access_fine_location = mContext.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION");
            if (access_fine_location != PackageManager.PERMISSION_GRANTED
                    || !mLocationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER))
                ret = false;
            else
                ret = true;
        } catch (RuntimeException e) {
        }
        return ret;
    }

    /**
     * The last lifecycle state of STARTED or RESUMED counts as foreground. Otherwise, on Android Q
     * and later, the background location permission decides; below Q a non-foreground app always
     * gets false.
     */
    private boolean isAppForegroundedOrHasBackgroundPermission() {
        if (mLifeCycleData != null) {
            LifeCycleData.ActivityState state = mLifeCycleData.mState;
            if (state == LifeCycleData.ActivityState.ACTIVITY_STARTED
                    || state == LifeCycleData.ActivityState.ACTIVITY_RESUMED) {
                return true;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return mContext
                    .checkCallingOrSelfPermission(
                            "android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED;
        }

        return false;
    }

    private boolean isLocationClientAvailable() {
        if (mLocationClient == null) {
            return false;
        }
        return mLocationClient.isConnected();
    }

    protected void enableLocationTracking(final boolean enable) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                // The refresh that follows re-runs okToTrack with the new flag. When the flag is
                // disabled, updateData clears mData and notifies observers with null.
                LocationDataProvider.this.mIsLocationTrackingEnabled = enable;
                forceRefresh(null);
            }
        });
    }

    /**
     * Publishes a capsule built from the caller's location and params instead of reading device
     * sources, then reports status 0 and the new capsule to the callback.
     */
    protected void forceOverride(final Location loc, final LogParams params,
            final Callback.LocationDataForceOverrideCallback callback) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                double lat = 0;
                double lon = 0;
                double alt = 0;
                float pres = 0;
                float speed = 0;
                float dirAngle = 0;
                long timestamp = 0;
                JSONArray surroundings = new JSONArray();
                LogParams p = params;

                // With a prior capsule, each field comes from loc when loc is non-null and is
                // otherwise kept. Surroundings are always kept from the old capsule, since loc
                // carries no Wi-Fi data.
                if (mData != null) {
                    // has history data, respect it if no new data is provided
                    final LocationData oldData = (LocationData) mData;
                    lat = oldData.mLatitude;
                    lon = oldData.mLongitude;
                    alt = oldData.mAltitude;
                    pres = oldData.mHorizontalAccuracy;
                    speed = oldData.mSpeed;
                    dirAngle = oldData.mDirAngle;
                    timestamp = oldData.mTimestamp;
                    surroundings = oldData.mSurroundings;

                    if (loc != null)
                        lat = loc.getLatitude();

                    if (loc != null)
                        lon = loc.getLongitude();

                    if (loc != null)
                        alt = loc.getAltitude();

                    if (loc != null)
                        pres = loc.getAccuracy();

                    if (loc != null)
                        speed = loc.getSpeed();

                    if (loc != null)
                        dirAngle = loc.getBearing();

                    // Location time is in milliseconds and is stored in whole seconds. For
                    // example, 12345678 becomes 12345.
                    if (loc != null)
                        timestamp = loc.getTime() / 1000;

                    if (params != null)
                        p = params;
                } else {
                    // no historic data, create a new one
                    if (loc != null) {
                        lat = loc.getLatitude();
                        lon = loc.getLongitude();
                        alt = loc.getAltitude();
                        pres = loc.getAccuracy();
                        speed = loc.getSpeed();
                        dirAngle = loc.getBearing();
                        timestamp = loc.getTime() / 1000;
                        p = params;
                    } else {
                        // With no prior capsule and no loc, the result has all-zero fields and an
                        // empty scan list, while p still holds the caller's params.
                        surroundings = new JSONArray();
                    }
                }

                // Uses the constructor that carries params, unlike the one in updateData.
                mData = new LocationData(lat, lon, alt, pres, speed, dirAngle, timestamp, surroundings, p);

                notifyObservers();

                if (callback != null)
                    callback.onCompleted(0, (LocationData) mData);

                return;
            }
        });
    }

    @Override
    protected void forceRefresh(final Callback.ForceRefreshCallback callback) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                init();
                updateData();
                if (callback != null)
                    callback.onCompleted(0);
                return;
            }
        });
    }

    /**
     * Either argument may be null; if both are null the result is null. On equal times loc2 wins,
     * because the comparison is strict.
     */
    protected Location freshestLocation(final Location loc1, final Location loc2) {

        if (loc1 == null && loc2 != null) {
            return loc2;
        } else if (loc1 != null && loc2 == null) {
            return loc1;
        } else if (loc1 == null && loc2 == null) {
            return null;
        } else {
            if (loc1.getTime() > loc2.getTime())
                return loc1;
            else
                return loc2;
        }
    }

    /**
     * Once onConnected has set mIsInitialized, later calls return at once. Before that, the
     * managers are fetched only if still null and connect is retried.
     */
    protected void init() {
        if (mIsInitialized) {
            return;
        }

        // init location manager
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        }

        if (mWifiManager == null) {
            mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        }

        try {
            // init gp location client
            if (mLocationClient == null) {
                // Registers this object for connection callbacks. The outcome arrives later in
                // onConnected or onConnectionFailed, not from connect itself.
                mLocationClient = new GoogleApiClient.Builder(mContext).addApi(LocationServices.API)
                        .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
            }

            mLocationClient.connect();
        } catch (Exception e) {
            // The managers fetched above stay set, so passive and network lookups can still work
            // without the client.
            Logger.w(TAG, "Error happened when trying to initialize the gp location client", e);
        }
    }

    protected boolean isLocationLoggingEnabled() {
        // The one-element array lets the anonymous Runnable write a result, since it can only
        // capture effectively final locals. The returned value depends on runSync having run the
        // task before it returns.
        boolean[] result = new boolean[1];
        runSync(new Runnable() {
            @Override
            public void run() {
                result[0] = locationLoggingEnabled();
            }
        });

        return result[0];
    }

    protected boolean locationLoggingEnabled() {
        return mIsLocationTrackingEnabled;
    }

    protected boolean okToTrack() {
        // Requires a location source object, the Wi-Fi manager, the enabled flag, foreground or
        // background permission, and the location permissions. Every getter that reads a location
        // checks this first.
        if ((mLocationManager != null || mLocationClient != null) && mWifiManager != null
                && locationLoggingEnabled()
                && isAppForegroundedOrHasBackgroundPermission()
                && hasLocationTrackingPermission())
            return true;
        else
            return false;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.d(TAG, "GP Location connection has been established");
        runAsync(new Runnable() {
            @Override
            public void run() {
                // Marks init complete before updating, so the fused location can join the
                // comparison.
                mIsInitialized = true;
                updateData();
            }
        });
    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
        Logger.w(TAG, "GP Location connection failed :" + arg0);
        runAsync(new Runnable() {
            @Override
            public void run() {
                // mIsInitialized stays false, so a later init retries connect. Meanwhile, updating
                // still publishes passive or network locations.
                updateData();
            }
        });
    }

    @Override
    public void onConnectionSuspended(int arg0) {
        Logger.w(TAG, "GP Location connection suspended :" + arg0);
        runAsync(new Runnable() {
            @Override
            public void run() {
                mLocationClient.connect();
            }
        });
    }

    @Override
    public void onReceived(final ProviderBase sender, final DataCapsuleBase data) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                // Capsules from other senders are ignored. Any lifecycle capsule is stored, but
                // only a STARTED or RESUMED state triggers init and an update.
                if (sender instanceof LifeCycleDataProvider) {
                    mLifeCycleData = (LifeCycleData) data;
                    if (mLifeCycleData.mState == LifeCycleData.ActivityState.ACTIVITY_STARTED ||
                            mLifeCycleData.mState == LifeCycleData.ActivityState.ACTIVITY_RESUMED) {
                        init();
                        updateData();
                    }
                }
                return;
            }
        });
    }

    @Override
    protected void updateData() {
        super.updateData();
        // When tracking is not allowed, observers get a null capsule, which drops any earlier
        // location.
        if (!okToTrack()) {
            mData = null;
            notifyObservers();
            return;
        }

        Location pv_loc = getLastKnownLocationByPassiveProvider();
        Location gps_loc = getLastKnownNetworkLocation();
        Location gplloc = getLastKnownGPServiceLocation();

        // Compares passive with fused first, then the winner with the network result. Because ties
        // favor the second argument, equal times prefer fused over passive and network over both.
        Location loc = freshestLocation(freshestLocation(pv_loc, gplloc), gps_loc);

        if (loc == null) {
            mData = null;
            notifyObservers();
            return;
        }

        JSONArray surroundings = new JSONArray();
        // The BSSID of the current connection is used below to mark the matching scan entry.
        String mconnected = mWifiManager.getConnectionInfo().getBSSID();

        List<ScanResult> results = null;

        // A failed scan is ignored and the capsule is built with an empty surroundings array.
        try {
            results = mWifiManager.getScanResults();
        } catch (Exception e) {
        }

        if (results != null) {
            Iterator<ScanResult> iter = results.iterator();
            while (iter.hasNext()) {
                ScanResult result = iter.next();
                // Each access point records its SSID, its signal level as a string, its BSSID as
                // mac, and connected=1 only when it matches the current BSSID. If a put fails, the
                // error is logged and the partly filled object is still appended.
                JSONObject ap = new JSONObject();
                try {
                    ap.put("ssid", result.SSID);
                    ap.put("ss", Integer.toString(result.level));
                    ap.put("mac", result.BSSID);
                    if (result.BSSID.equals(mconnected))
                        ap.put("connected", 1);
                } catch (Exception e) {
                    Logger.w(TAG, "Error happened when constructing one ap :", e);
                }
                surroundings.put(ap);
            }
        }

        // Stores time in seconds and uses the constructor without params.
        mData = new LocationData(loc.getLatitude(),
                loc.getLongitude(),
                loc.getAltitude(),
                loc.getAccuracy(),
                loc.getSpeed(),
                loc.getBearing(),
                loc.getTime() / 1000,
                surroundings);
        notifyObservers();
    }
}
