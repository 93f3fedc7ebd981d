package com.weltevio.bustracker.activities;

import com.weltevio.bustracker.models.Stop;

import java.util.List;

/**
 * Shows the given stops in StopPickerActivity's list; posted to the UI thread after a search.
 */
class UiRefreshTask implements Runnable {
    private StopPickerActivity activity;
    private List<Stop> stops;

    UiRefreshTask(StopPickerActivity activity, List<Stop> stops) {
        this.activity = activity;
        this.stops = stops;
    }

    @Override
    public void run() {
        activity.visibleStops = stops;
        activity.adapter.notifyDataSetChanged();
    }
}
