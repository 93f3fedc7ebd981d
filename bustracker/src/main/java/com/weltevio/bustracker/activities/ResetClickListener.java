/*
 * Works on StopPickerActivity's fields directly, so it must be built with the activity whose list
 * it resets.
 */
package com.weltevio.bustracker.activities;

import android.view.View;

/**
 * Clears StopPickerActivity's search field and shows the whole history again.
 */
class ResetClickListener implements View.OnClickListener {
    private StopPickerActivity activity;

    ResetClickListener(StopPickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.searchField.setText("");
        // Pointing visibleStops back at allStops, then notifying the adapter, makes StopAdapter
        // count and draw the full list again.
        activity.visibleStops = activity.allStops;
        activity.adapter.notifyDataSetChanged();
    }
}
