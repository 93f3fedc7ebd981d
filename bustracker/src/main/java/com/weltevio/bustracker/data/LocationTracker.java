/*
 * Observers and start callers share one set of provider registrations: requestUpdates registers
 * this listener once for every enabled provider, and removeUpdates drops them all. addObserver and
 * start both request updates; removal stops them only when no observer is left and start is no
 * longer in effect. onLocationChanged stores the fix that getLocation returns and notifies
 * observers, and getAddress is a separate static geocoding helper.
 */
package com.weltevio.bustracker.data;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.weltevio.bustracker.util.CommonUtils;

import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Follows the device position through the platform location providers and hands every new fix
 * to its observers as the notify argument. Updates run while someone observes or after start,
 * and end when the last observer leaves or on stop.
 */
public class LocationTracker extends Observable implements LocationListener {
    /**
     * Shortest interval and distance between two updates of one provider.
     */
    private static final long MIN_TIME_MILLIS = 1000;
    private static final float MIN_DISTANCE_METERS = 5;

    private Context context;
    private LocationManager locationManager;
    /**
     * True adds the GPS provider to the network and passive ones.
     */
    private boolean useGps;
    /**
     * Set by start and cleared by stop; while set, losing the last observer does not end updates.
     */
    private boolean started = false;
    /**
     * Guards against registering the providers twice; true once at least one provider accepted the
     * listener.
     */
    private boolean listening = false;
    private Location location;

    public LocationTracker(Context context, boolean useGps) {
        // The application context is kept when available, so a tracker kept longer than an
        // activity does not hold that activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.useGps = useGps;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The latest fix, or the newest last-known fix of the providers before any update arrived;
     * null when neither exists.
     */
    public synchronized Location getLocation() {
        // Last-known fixes are only consulted while no fix is stored; once a fix exists it is
        // returned as is.
        if (location == null && locationManager != null && CommonUtils.hasLocationPermission(context)) {
            try {
                for (String provider : locationManager.getProviders(true)) {
                    if (!useGps && LocationManager.GPS_PROVIDER.equals(provider))
                        continue;
                    Location last = locationManager.getLastKnownLocation(provider);
                    // The newest fix wins: a network fix with time 100 and a passive fix with time
                    // 200 leave the passive one.
                    if (last != null && (location == null || last.getTime() > location.getTime()))
                        location = last;
                }
            } catch (SecurityException e) {
            }
        }
        return location;
    }

    // ============
    // Observers
    // ============

    @Override
    public synchronized void addObserver(Observer observer) {
        super.addObserver(observer);
        // requestUpdates returns at once when already listening, so further observers add no
        // registrations.
        requestUpdates();
    }

    @Override
    public synchronized void deleteObserver(Observer observer) {
        super.deleteObserver(observer);
        // Updates end only when no observer is left and start is not in effect.
        if (countObservers() == 0 && !started)
            removeUpdates();
    }

    /**
     * removeObserver, register, unregister, startUpdates and stopUpdates only forward to
     * addObserver or deleteObserver with the same counting.
     */
    public void removeObserver(Observer observer) {
        deleteObserver(observer);
    }

    public void register(Observer observer) {
        addObserver(observer);
    }

    public void unregister(Observer observer) {
        deleteObserver(observer);
    }

    public void startUpdates(Observer observer) {
        addObserver(observer);
    }

    public void stopUpdates(Observer observer) {
        deleteObserver(observer);
    }

    /**
     * Starts updates even with no observer; a non-null observer is added too.
     */
    public synchronized void start(Observer observer) {
        started = true;
        if (observer != null)
            super.addObserver(observer);
        requestUpdates();
    }

    /**
     * Ends the updates that start began; a non-null observer is removed too. Updates go on while
     * observers added through addObserver remain.
     */
    public synchronized void stop(Observer observer) {
        started = false;
        if (observer != null)
            super.deleteObserver(observer);
        // Observers still present keep updates running even after stop.
        if (countObservers() == 0)
            removeUpdates();
    }

    /**
     * resume and pause are plain aliases of start and stop.
     */
    public void resume(Observer observer) {
        start(observer);
    }

    public void pause(Observer observer) {
        stop(observer);
    }

    private void requestUpdates() {
        // Without permission or a location service nothing is registered, and listening stays
        // false so a later call can try again.
        if (listening || locationManager == null || !CommonUtils.hasLocationPermission(context))
            return;
        try {
            for (String provider : locationManager.getProviders(true)) {
                if (!useGps && LocationManager.GPS_PROVIDER.equals(provider))
                    continue;
                // Each enabled provider gets the same listener, with callbacks on the main thread;
                // GPS is skipped unless useGps.
                locationManager.requestLocationUpdates(provider, MIN_TIME_MILLIS, MIN_DISTANCE_METERS,
                        this, Looper.getMainLooper());
                listening = true;
            }
        } catch (SecurityException e) {
        }
    }

    private void removeUpdates() {
        if (!listening)
            return;
        // One call removes this listener from every provider it was registered with.
        locationManager.removeUpdates(this);
        listening = false;
    }

    // ============
    // LocationListener
    // ============

    @Override
    public void onLocationChanged(Location newLocation) {
        synchronized (this) {
            location = newLocation;
            // setChanged is needed, or notifyObservers below would tell no one.
            setChanged();
        }
        // Observers run outside this lock, so other threads are not blocked on the tracker
        // meanwhile.
        notifyObservers(newLocation);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Reverse geocodes the position into one line of address text; null when the geocoder finds
     * nothing or is not available. Blocks, so call it off the UI thread.
     */
    public static String getAddress(Context context, double longitude, double latitude) {
        try {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            // The geocoder takes latitude first; only the best match is asked for.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses == null || addresses.size() == 0)
                return null;
            Address address = addresses.get(0);
            StringBuilder text = new StringBuilder();
            // getMaxAddressLineIndex is -1 for an address without lines, so the loop is skipped
            // and null is returned; lines "Main St 5" and "Town" become "Main St 5 Town".
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (i > 0)
                    text.append(' ');
                text.append(address.getAddressLine(i));
            }
            return text.length() > 0 ? text.toString() : null;
        } catch (Exception e) {
            // Any failure, such as an IOException from an unreachable geocoder service, returns
            // null like an empty result.
            return null;
        }
    }
}
