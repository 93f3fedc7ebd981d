/*
 * Lists experiments in a list view and keeps, for each one, the bucket the user has picked, apart
 * from the bucket the experiment itself reports. getView shows the picked bucket when there is
 * one, else the experiment's own. Each tap moves the pick to the next bucket in the experiment's
 * list and redraws. The picks stay in the map from getSelections, which the caller reads; nothing
 * here writes them back to the experiments.
 */
package optin;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.yahoo.android.yconfig.internal.ReportProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The opt-in screen's experiments, one row each ("id: bucket"); tapping a row picks its next bucket. */
public class ExperimentAdapter extends BaseAdapter {
    private final List<ReportProcessor> experiments;
    /**
     * Insertion-ordered, so getSelections iterates experiments in the order they were first
     * tapped. An experiment absent here still shows its reported bucket.
     */
    private final Map<ReportProcessor, String> selections = new LinkedHashMap<>();

    public ExperimentAdapter(Collection<ReportProcessor> experiments) {
        // Copied, so positions stay fixed even if the caller's collection changes later.
        this.experiments = new ArrayList<>(experiments);
    }

    /** The buckets picked, by experiment. */
    public Map<ReportProcessor, String> getSelections() {
        // Returns the live map, not a copy, so later taps show up in it.
        return selections;
    }

    @Override
    public int getCount() {
        return experiments.size();
    }

    @Override
    public ReportProcessor getItem(int position) {
        return experiments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given. The platform's one-line layout is a single
        // TextView, which the cast relies on.
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
        final ReportProcessor experiment = getItem(position);
        String bucket = selections.containsKey(experiment) ? selections.get(experiment) : experiment.getBucket();
        row.setText(experiment.getId() + ": " + bucket);
        row.setOnClickListener(v -> {
            List<String> buckets = experiment.getBuckets();
            if (!buckets.isEmpty()) {
                // Cycles through the list. With buckets [a, b, c], a shown c goes to a, since
                // (2+1)%3 is 0. A shown bucket that is not in the list gives indexOf -1, so the
                // first bucket is picked.
                selections.put(experiment, buckets.get((buckets.indexOf(bucket) + 1) % buckets.size()));
                // Redraws so the row shows the new pick and its new listener captures that pick as
                // the current bucket.
                notifyDataSetChanged();
            }
        });
        return row;
    }
}
