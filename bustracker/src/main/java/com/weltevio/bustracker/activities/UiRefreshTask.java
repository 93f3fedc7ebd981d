/*
 * notifyDataSetChanged must run on the UI thread, so wrapping it as a Runnable lets background
 * work post it there.
 */
package com.weltevio.bustracker.activities;

/**
 * Redraws StopPickerActivity's list; posted to the UI thread after the shown stops changed.
 */
class UiRefreshTask implements Runnable {
    private StopPickerActivity activity;

    UiRefreshTask(StopPickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.adapter.notifyDataSetChanged();
    }
}
