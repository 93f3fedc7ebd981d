/*
 * Shows a list of arrival estimations for one tracked route, with one StopView row per
 * ArrivalInfo, and reports taps to the hosting Context when that Context implements
 * StopClickListener. setData stores the tracker id, the row mode and the list, then installs a
 * fresh inner adapter that reads that same list directly. Because of that, sortEstimations can
 * reorder the list in place and then only needs a notify. setData and setTarget may come in either
 * order; once both have been given, either call runs scrollToTarget (setData only when the target
 * id is positive). scrollToTarget picks the row to highlight and posts the scroll, and
 * selectedPosition is shared between scrolling and the adapter's highlight.
 */
package com.weltevio.bustracker.widgets;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.weltevio.bustracker.models.ArrivalInfo;
import com.weltevio.bustracker.models.Stop;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StopListView extends ListView
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Callbacks the hosting Context must implement to receive row taps; both get the tracker id
     * from setData and the tapped ArrivalInfo.
     */
    public interface StopClickListener {
        void onStopClick(int id, ArrivalInfo estimation);

        void showStopActions(int id, ArrivalInfo estimation);
    }

    private StopAdapter adapter;
    private StopView.StopMode mode;
    private int trackerId;
    /**
     * Row index the adapter draws highlighted; -1 means no row.
     */
    private int selectedPosition = -1;

    /**
     * Target given by setTarget; -1 and null mean no target, and setData only scrolls when this id
     * is positive.
     */
    private int targetStopId = -1;
    private String targetStopName = null;
    /**
     * Shared with StopAdapter and sorted in place; null until setData.
     */
    private List<ArrivalInfo> estimations;

    public StopListView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // Rows draw their own backgrounds, so the list divider is removed.
        setDivider(null);
        setDividerHeight(0);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long longIndex) {
        // Taps are ignored unless the hosting Context implements StopClickListener, and the size
        // check skips a position that has no estimation.
        Context context = getContext();
        if (context instanceof StopClickListener) {
            StopClickListener listener = (StopClickListener) context;
            if (estimations != null) {
                if (estimations.size() > index) {
                    listener.onStopClick(trackerId, estimations.get(index));
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long l) {
        Context context = getContext();
        if (context instanceof StopClickListener) {
            StopClickListener listener = (StopClickListener) context;
            if (estimations != null) {
                if (estimations.size() > index) {
                    listener.showStopActions(trackerId, estimations.get(index));
                }
            }
        }

        // Returning true consumes the long press even when no listener handled it, so it never
        // turns into a normal click.
        return true;
    }

    public void setData(int id, StopView.StopMode mode, List<ArrivalInfo> estimations) {
        this.trackerId = id;
        this.mode = mode;
        this.estimations = estimations;
        // A new adapter on each call makes the list rebuild its rows from the new estimations.
        this.adapter = new StopAdapter();

        setAdapter(adapter);

        setOnItemClickListener(this);
        setOnItemLongClickListener(this);

        adapter.notifyDataSetChanged();
        if (targetStopId > 0) {
            scrollToTarget();
        }
    }

    public void setTarget(int targetStopId, String targetStopName) {
        this.targetStopId = targetStopId;
        this.targetStopName = targetStopName;
        // Without data the scroll waits for the next setData call; the notify repaints rows with
        // the current highlight.
        if (estimations != null) {
            scrollToTarget();
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Orders rows by seconds until arrival, earliest first, with a scheduled time of the form
     * hours:minutes taking the place of remainingSeconds. Any exception, such as one from a null
     * list before setData, is swallowed and skips the notify.
     */
    public void sortEstimations() {
        try {
            Collections.sort(estimations, new Comparator<ArrivalInfo>() {
                @Override
                public int compare(ArrivalInfo o1, ArrivalInfo o2) {
                    return compareEstimations(o1, o2);
                }

                public int compareEstimations(ArrivalInfo o1, ArrivalInfo o2) {
                    int seconds1 = o1.remainingSeconds;
                    int seconds2 = o2.remainingSeconds;

                    if (o1.scheduledTime.matches("^\\d+:\\d+$")) {
                        seconds1 = secondsUntil(o1.scheduledTime);
                    }

                    if (o2.scheduledTime.matches("^\\d+:\\d+$")) {
                        seconds2 = secondsUntil(o2.scheduledTime);
                    }

                    // Negative values sort after all others.
                    if (seconds1 < 0) {
                        // Example: -30 becomes 1000029, so it sorts after a row due in 500
                        // seconds, and more negative values sort later still.
                        seconds1 = Math.abs(seconds1) + 999999;
                    }

                    // Negative values sort after all others.
                    if (seconds2 < 0) {
                        seconds2 = Math.abs(seconds2) + 999999;
                    }

                    return seconds1 - seconds2;
                }
            });
            adapter.notifyDataSetChanged();
        } catch (Exception ignored) {
        }
    }

    /**
     * Time until the next occurrence of an hours:minutes string in local time. Only hour and
     * minute are set, so seconds and milliseconds keep the current values. Example: at 14:20 the
     * string 9:05 has already passed today, so the target moves to 9:05 tomorrow.
     */
    private int secondsUntil(String timeString) {
        String[] times = timeString.split(":");
        int hour = Integer.parseInt(times[0]);
        int minute = Integer.parseInt(times[1]);

        Calendar now = Calendar.getInstance();
        Calendar scheduledTime = Calendar.getInstance();
        scheduledTime.set(Calendar.HOUR_OF_DAY, hour);
        scheduledTime.set(Calendar.MINUTE, minute);
        if (now.after(scheduledTime)) {
            scheduledTime.add(Calendar.DAY_OF_MONTH, 1);
        }

        return (int) (scheduledTime.getTimeInMillis() - System.currentTimeMillis()) / 1000;
    }

    /**
     * Prefers the first row whose stop dir equals the target id; failing that, it takes the last
     * row whose stop name equals the target name. With no match, selectedPosition keeps its
     * previous value.
     */
    private void scrollToTarget() {
        int targetIndex = -1;
        int closestIndex = -1;
        for (int i = 0; i < estimations.size(); i++) {
            Stop stop = estimations.get(i).getStop();
            if (stop.dir == targetStopId) {
                targetIndex = i;
                break;
            }

            if (stop.stopName.equals(targetStopName)) {
                closestIndex = i;
            }
        }

        if (targetIndex >= 0) {
            selectedPosition = targetIndex;
        } else if (closestIndex >= 0) {
            selectedPosition = closestIndex;
        }

        // The selection is posted to the current thread's Looper so it runs after the adapter
        // change has been handled. The index is clamped to the last row, and a position of 0 or -1
        // causes no scroll.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                int maxPosition = estimations.size();
                if (maxPosition > 0 && selectedPosition > 0) {
                    maxPosition = Math.min(maxPosition - 1, selectedPosition);
                    selectedPosition = maxPosition;
                    setSelection(maxPosition);
                }
            }
        });
    }

    private class StopAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return estimations.size();
        }

        @Override
        public Object getItem(int i) {
            return estimations.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Views are recycled, and a reused StopView keeps the mode it was built with.
            StopView stopView = (view == null) ?
                    new StopView(getContext(), mode) : ((StopView) view);

            // The highlight must be set on every bind, since a recycled view may have been the
            // selected row.
            stopView.setSelected(i == selectedPosition);
            stopView.setEstimation(estimations.get(i));

            return stopView;
        }
    }
}
