/*
 * Runs the blocking geocoder lookup on a background thread, then changes the stop and refreshes
 * the adapter on the UI thread.
 */
package com.weltevio.bustracker.activities;

import android.os.AsyncTask;

import com.weltevio.bustracker.data.LocationTracker;
import com.weltevio.bustracker.models.Stop;

/**
 * Looks up the address of one of several stops that share a name, so the user can tell them
 * apart in StopPickerActivity's list. The address goes after the routes in the stop's code, which
 * the list shows below the name; a failed lookup leaves the stop as it was.
 */
class StopLookupTask extends AsyncTask<Void, Void, String> {
    private StopPickerActivity activity;
    private Stop stop;

    StopLookupTask(StopPickerActivity activity, Stop stop) {
        this.activity = activity;
        this.stop = stop;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Passed longitude first, matching getAddress's parameter order.
        return LocationTracker.getAddress(activity, stop.longitude, stop.latitude);
    }

    @Override
    protected void onPostExecute(String address) {
        if (address != null) {
            // With code "12 34" and address "Main St 5" the code becomes "12 34 · Main St 5"; with
            // a null code it becomes just "Main St 5".
            stop.code = stop.code == null ? address : stop.code + " · " + address;
            // onPostExecute runs on the UI thread, so the adapter may be notified directly.
            activity.adapter.notifyDataSetChanged();
        }
    }
}
