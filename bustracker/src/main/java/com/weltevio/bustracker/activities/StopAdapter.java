/*
 * Reads StopPickerActivity.visibleStops on every call instead of keeping a copy, so whoever
 * replaces or changes that list must call notifyDataSetChanged afterwards. Each row shows the stop
 * name as title and the stop's code as subtitle.
 */
package com.weltevio.bustracker.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.models.Stop;

/**
 * Lists the stops StopPickerActivity currently shows: the stop name, and below it the address a
 * StopLookupTask found for it, if any.
 */
class StopAdapter extends BaseAdapter {
    private StopPickerActivity activity;

    StopAdapter(StopPickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // A list not yet set counts as empty, so the list view can be bound before any stops
        // exist.
        return activity.visibleStops == null ? 0 : activity.visibleStops.size();
    }

    @Override
    public Object getItem(int position) {
        return activity.visibleStops.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they change when filtering changes the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused and only new ones inflated; every field is set again below.
        if (convertView == null)
            convertView = View.inflate(activity, R.layout.listitem_reorder, null);

        Stop stop = activity.visibleStops.get(position);
        ((TextView) convertView.findViewById(R.id.text_title)).setText(stop.name);
        TextView subtitleView = (TextView) convertView.findViewById(R.id.text_subtitle);
        subtitleView.setText(stop.code);
        // An empty or null code hides the subtitle so the row shows the name alone.
        subtitleView.setVisibility(stop.code == null || stop.code.length() == 0 ? View.GONE : View.VISIBLE);
        return convertView;
    }
}
