/*
 * Adapts the field's generic query callback to a stop search by forwarding every changed query,
 * unaltered, to filterStops.
 */
package com.weltevio.bustracker.widgets;

/**
 * An EnhancedEditText query listener for stop searches: every changed query is handed to
 * filterStops, which may run on the field's timer thread.
 */
public interface StopSearchListener extends EnhancedEditText.QueryListener {

    void filterStops(String query);

    @Override
    default void onQueryChanged(String query) {
        filterStops(query);
    }
}
