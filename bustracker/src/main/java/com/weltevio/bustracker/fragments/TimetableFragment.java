/*
 * Shows one station's departures for one day as a list, loading them off the UI thread from a
 * cached file or a fresh download. newInstance packs the day, station and direction labels into
 * the arguments, onCreate reads them back, and onCreateView builds the header and shows only a
 * progress bar. onResume starts a TimetableLoader, which refreshes the cache file under fileLock,
 * parses it and finds the first departure after now. Its result goes through the timetables and
 * nextIndex fields, which the background thread writes and the UI thread reads in showResult,
 * TimetableAdapter and onItemClick. Row clicks go to a host activity that implements
 * TimetableListener.
 */
package com.weltevio.bustracker.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltevio.bustracker.AppResources;
import com.weltevio.bustracker.data.AppConfig;
import com.weltevio.bustracker.data.AppSettings;
import com.weltevio.bustracker.data.TrainCache;
import com.weltevio.bustracker.models.Timetable;
import com.weltevio.bustracker.parse.TimetableDataHandler;
import com.weltevio.bustracker.util.CommonUtils;
import com.weltevio.bustracker.util.DownloadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.locks.ReentrantLock;

public class TimetableFragment extends Fragment implements AdapterView.OnItemClickListener {
    private String date;
    private String stationId;
    private String direction0, direction1;
    /**
     * Set in onCreate and read only in showResult, where it decides whether a pending refreshTimer
     * is cancelled.
     */
    private boolean hasValidStationId;
    /**
     * Chooses both the URL format for the download and the short type names shown in each row.
     */
    private boolean useLocalFormat;
    private ProgressBar progressBar;
    private View emptyText;
    private ListView listView;

    private TimetableLoader loadTask;
    private List<Timetable> timetables;
    private SimpleDateFormat timeFormat;
    /**
     * Position of the first departure later than the load time; rows before it are dimmed and this
     * row gets the now marker.
     */
    private int nextIndex;

    private Timer refreshTimer;
    /**
     * Makes deleting the cached file and renaming the temp file into its place one step, so the
     * two cannot interleave between loaders of this fragment.
     */
    private final ReentrantLock fileLock = new ReentrantLock();

    /**
     * The day is turned into a string by TrainCache.formatDay, so the same string names the cache
     * file and goes into the download URL.
     */
    public static TimetableFragment newInstance(Date date, String stationId, String stationName,
                                                String direction0, String direction1) {
        TimetableFragment fragment = new TimetableFragment();
        Bundle arguments = new Bundle();

        String dateString = TrainCache.formatDay(date);
        arguments.putString("date", dateString);
        arguments.putString("stationId", stationId);
        arguments.putString("stationName", stationName);
        arguments.putString("dir0", direction0);
        arguments.putString("dir1", direction1);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        date = arguments.getString("date");
        stationId = arguments.getString("stationId");
        direction0 = arguments.getString("dir0");
        direction1 = arguments.getString("dir1");

        // With -1 as the fallback, an id that yields -1 fails the range check below. For example
        // "2500" passes, while "90000" and "999" do not.
        int stationIdValue = CommonUtils.parseIntOrDefault(stationId, -1);
        hasValidStationId = (stationIdValue >= 1000) && (stationIdValue < 90000);
        useLocalFormat = AppConfig.isChinese();
        // Departure times are formatted as hours and minutes in the device locale; the adapter
        // uses this on the UI thread.
        timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        nextIndex = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(AppResources.Layout.view_timetable, container, false);

        emptyText = rootView.findViewById(AppResources.Ids.text_view);
        listView = (ListView) rootView.findViewById(AppResources.Ids.list_view);
        progressBar = (ProgressBar) rootView.findViewById(AppResources.Ids.progress_bar);
        // Only the progress bar is visible until showResult picks the list or the empty text.
        emptyText.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        listView.setOnItemClickListener(this);

        // layout_header
        // text_dir0 direction0
        // text_dir1 direction1
        View header = rootView.findViewById(AppResources.Ids.layout_header);
        AppSettings appSettings = new AppSettings(getActivity());
        // The header background takes the light colour from the user's settings.
        header.setBackgroundColor(appSettings.getLightColor());

        // A null or empty label leaves the layout's own text in place.
        if (direction0 != null && !direction0.equals("")) {
            TextView dir0View = (TextView) rootView.findViewById(AppResources.Ids.text_dir0);
            dir0View.setText(direction0);
        }
        if (direction1 != null && !direction1.equals("")) {
            TextView dir1View = (TextView) rootView.findViewById(AppResources.Ids.text_dir1);
            dir1View.setText(direction1);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The data loads at most once per instance. Once timetables is set, even to an empty list,
        // later calls start no new task unless the last task was cancelled before it finished.
        if (timetables == null || (loadTask != null && loadTask.isCancelled())) {
            loadTask = new TimetableLoader();
            loadTask.execute();
        }

        // Any refresh timer left over is dropped when the fragment comes back.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // cancel(false) does not interrupt a running download; doInBackground checks isCancelled
        // between attempts. A finished task is left alone, so onResume does not reload data that
        // already arrived.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(false);
        }

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The position indexes timetables directly because the adapter maps positions one to one.
        // Clicks are ignored when the host activity does not implement the listener.
        FragmentActivity activity = getActivity();
        if (activity instanceof TimetableListener) {
            ((TimetableListener) activity).onTimetableClick(date, timetables.get(i));
        }
    }

    /**
     * Runs without parameters; loaded tells showResult whether timetables holds a list worth
     * showing.
     */
    private class TimetableLoader extends AsyncTask<Void, Void, Void> {
        private boolean loaded = false;

        @Override
        protected Void doInBackground(Void... params) {
            if (isCancelled()) return null;

            boolean needsDownload = true;
            File file = TrainCache.getTrainFile(getActivity(), date, stationId);

            // A fresh cache file skips the download loop and goes straight to parsing.
            if (TrainCache.isFresh(file)) {
                needsDownload = false;
            }

            // Each failed download waits one second and tries again. The loop ends only on
            // success, on FileNotFoundException or on cancellation.
            while (!isCancelled() && needsDownload) {
                File temp = null;
                try {
                    // The download goes to a temp file in the cache directory, so the cached file
                    // is replaced only once a full download is done.
                    temp = File.createTempFile("timetable", "tmp",
                            getActivity().getCacheDir());
                    String trainUrl = AppConfig.getTrainUrl(useLocalFormat, date, stationId);
                    DownloadUtils.downloadFileAtomically(getActivity(), trainUrl, temp);
                } catch (FileNotFoundException fileNotFoundEx) {
                    if (temp != null) temp.delete();
                    // Nothing to download: fall back to an empty list.
                    timetables = new ArrayList<>();
                    loaded = true;
                    needsDownload = false;
                    continue;
                } catch (Exception ex) {
                    if (temp != null) temp.delete();
                    // Retry download after a second.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }
                    continue;
                }

                try {
                    // The old file is deleted before the rename so the temp file can take its
                    // name.
                    fileLock.lock();
                    try {
                        if (file.exists()) {
                            file.delete();
                        }
                        temp.renameTo(file);
                    } finally {
                        fileLock.unlock();
                    }
                } catch (Exception ex) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }
                }
                // After the rename attempt the loop ends, even when the rename threw.
                needsDownload = false;
            }

            // If no file exists, loaded stays false and showResult changes nothing, unless the
            // server reported no timetable.
            if (file.exists()) {
                try {
                    TimetableDataHandler handler = new TimetableDataHandler();
                    // A parse failure leaves loaded and timetables as they were.
                    DownloadUtils.parseInflatedXml(handler, new FileInputStream(file));
                    timetables = handler.timetables;
                    loaded = true;
                } catch (Exception ex) {
                    // Fail to load.
                }

                // Finds the first departure strictly later than now. With departures at 08:00,
                // 08:30 and 09:00 and a time of 08:15, nextIndex becomes 1. If every departure has
                // passed, nextIndex keeps its earlier value, which is 0 on a first load.
                Date currentDate = new Date();
                if (timetables != null) {
                    for (int i = 0; i < timetables.size(); i++) {
                        if (timetables.get(i).depTime.compareTo(currentDate) > 0) {
                            nextIndex = i;
                            break;
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after doInBackground, so views may be touched here.
            showResult(aVoid);
        }

        protected void showResult(Void aVoid) {
            // A loader cancelled by onPause leaves the views alone; the next onResume starts a new
            // one.
            if (isCancelled()) return;

            try {
                if (loaded) {
                    // A new adapter reads the fragment's timetables field directly, so it always
                    // shows the latest list.
                    TimetableAdapter timetableAdapter = new TimetableAdapter();
                    listView.setAdapter(timetableAdapter);

                    if (timetables.size() > 0) {
                        emptyText.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        // Scrolls so that the next departure is at the top.
                        listView.setSelection(nextIndex);
                    } else {
                        emptyText.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }

                    progressBar.setVisibility(View.GONE);

                    // The timer is cleared only for station ids in the valid range.
                    if (hasValidStationId && refreshTimer != null) {
                        refreshTimer.cancel();
                        refreshTimer.purge();
                        refreshTimer = null;
                    }
                }
            } catch (Exception ex) {
                // Ignore error.
            }
        }
    }

    /**
     * Holds the views of both row layouts, one per direction, so recycled rows skip findViewById.
     */
    private class TimetableViewHolder {
        public View nowMarker;

        public View firstRow;
        public TextView type0, code0, time0, delay0, name0, remark0;

        public View secondRow;
        public TextView type1, code1, time1, delay1, name1, remark1;
    }

    private class TimetableAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return timetables.size();
        }

        @Override
        public Object getItem(int i) {
            return timetables.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is its position in timetables.
            return i;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated only when there is no recycled view to reuse; the holder is
            // stored in its tag for later reuse.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                view = inflater.inflate(AppResources.Layout.listitem_timetable, null);

                TimetableViewHolder holder = new TimetableViewHolder();
                holder.nowMarker = view.findViewById(AppResources.Ids.text_now);
                holder.firstRow = view.findViewById(AppResources.Ids.layout_0);
                holder.type0 = (TextView) view.findViewById(AppResources.Ids.text_type_0);
                holder.code0 = (TextView) view.findViewById(AppResources.Ids.text_code_0);
                holder.time0 = (TextView) view.findViewById(AppResources.Ids.text_time_0);
                holder.delay0 = (TextView) view.findViewById(AppResources.Ids.text_delay_0);
                holder.name0 = (TextView) view.findViewById(AppResources.Ids.text_name_0);
                holder.remark0 = (TextView) view.findViewById(AppResources.Ids.text_remark_0);

                holder.secondRow = view.findViewById(AppResources.Ids.layout_1);
                holder.type1 = (TextView) view.findViewById(AppResources.Ids.text_type_1);
                holder.code1 = (TextView) view.findViewById(AppResources.Ids.text_code_1);
                holder.time1 = (TextView) view.findViewById(AppResources.Ids.text_time_1);
                holder.delay1 = (TextView) view.findViewById(AppResources.Ids.text_delay_1);
                holder.name1 = (TextView) view.findViewById(AppResources.Ids.text_name_1);
                holder.remark1 = (TextView) view.findViewById(AppResources.Ids.text_remark_1);

                view.setTag(holder);
            }

            Timetable data = timetables.get(i);
            TimetableViewHolder holder = (TimetableViewHolder) view.getTag();

            // Only the row at nextIndex shows the now marker, and a recycled row loses it again.
            holder.nowMarker.setVisibility(i == nextIndex ? View.VISIBLE : View.GONE);

            // Both rows are hidden and filled with the same data; the direction check at the end
            // shows just one of them. Both must be reset because a recycled view may have shown
            // either.
            holder.firstRow.setVisibility(View.GONE);
            holder.type0.setText(TrainCache.shortName(data.type, useLocalFormat));
            holder.code0.setText(data.code);
            holder.time0.setText(timeFormat.format(data.depTime));
            holder.delay0.setText(data.delay);
            holder.name0.setText(data.description);
            holder.remark0.setText(data.remark);
            TrainCache.tintDot(holder.type0, data.type);

            holder.secondRow.setVisibility(View.GONE);
            holder.type1.setText(TrainCache.shortName(data.type, useLocalFormat));
            holder.code1.setText(data.code);
            holder.time1.setText(timeFormat.format(data.depTime));
            holder.delay1.setText(data.delay);
            holder.name1.setText(data.description);
            holder.remark1.setText(data.remark);
            TrainCache.tintDot(holder.type1, data.type);

            // Departures before the next one are drawn at 60% opacity, and the rest at full
            // opacity.
            if (i < nextIndex) {
                CommonUtils.setAlphaCompat(view, 0.6f);
            } else {
                CommonUtils.setAlphaCompat(view, 1.0f);
            }

            // A null or empty delay gives the default time background; any delay text gives the
            // delay background.
            if (data.delay == null || data.delay.length() <= 0) {
                holder.time0.setBackgroundResource(AppResources.DrawableRes.text_train_default);
                holder.time1.setBackgroundResource(AppResources.DrawableRes.text_train_default);
            } else {
                holder.time0.setBackgroundResource(AppResources.DrawableRes.text_train_delay);
                holder.time1.setBackgroundResource(AppResources.DrawableRes.text_train_delay);
            }

            // Direction "0" uses the first row and any other value uses the second.
            if (data.direction.equals("0")) {
                holder.firstRow.setVisibility(View.VISIBLE);
            } else {
                holder.secondRow.setVisibility(View.VISIBLE);
            }

            return view;
        }
    }

    /**
     * Implemented by the host activity to learn which departure was tapped and on which day.
     */
    public interface TimetableListener {
        void onTimetableClick(String date, Timetable timetable);
    }
}
