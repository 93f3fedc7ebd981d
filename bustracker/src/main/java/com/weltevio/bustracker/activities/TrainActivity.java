/*
 * Shows train timetables grouped by station, one tab per station, for a chosen day from today up
 * to 21 days ahead. onCreate hides the tabs and pager behind a progress bar, then loadTrains
 * starts a TrainLoadTask as soon as a location fix arrives, or after three seconds without one.
 * That task refreshes a cached station file if it is stale, parses it into TrainCache's static
 * lists and sorts the stations by distance; its main-thread step swaps the list in and rebuilds
 * the pages. The date picker, the station picker and the per-train timetable dialog are nested
 * dialog fragments that call back into the activity, through setDate and selectStation.
 */
package com.weltevio.bustracker.activities;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.weltevio.bustracker.AppResources;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.data.AppConfig;
import com.weltevio.bustracker.data.AppSettings;
import com.weltevio.bustracker.data.LocationTracker;
import com.weltevio.bustracker.data.TrainCache;
import com.weltevio.bustracker.fragments.TimetableFragment;
import com.weltevio.bustracker.models.Announcement;
import com.weltevio.bustracker.models.RouteGroup;
import com.weltevio.bustracker.models.ServicePeriod;
import com.weltevio.bustracker.models.StopPoint;
import com.weltevio.bustracker.models.Timetable;
import com.weltevio.bustracker.parse.StationDataHandler;
import com.weltevio.bustracker.parse.TrainDataHandler;
import com.weltevio.bustracker.util.CommonUtils;
import com.weltevio.bustracker.util.DownloadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Receives location changes as an Observer, but only between onResume and onPause. It receives
 * train taps from each TimetableFragment page through TimetableListener.
 */
public class TrainActivity extends BaseActivity implements TimetableFragment.TimetableListener, Observer {

    private TrainPagerAdapter pagerAdapter;
    /**
     * Starts empty, so the pager shows no pages until the first successful load. After that it is
     * the list parsed into TrainCache.timetables, in distance order when a location was known.
     */
    private List<StopPoint> stations;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ProgressBar progressBar;

    /**
     * The fix the list was last sorted for. update compares new fixes against it to decide whether
     * a reload is worth doing.
     */
    private Location location;
    private LocationTracker locationTracker;
    /**
     * Time of the last loadTrains call. onResume uses it to refresh the list once it is more than
     * ten minutes old.
     */
    private Date lastUpdate;
    /**
     * Service day shown in the title and passed to every page. It stays null until loadTrains
     * defaults it to now.
     */
    private Date date;

    /**
     * Date dialog limited to the range from today to 21 days ahead. On a chosen day it calls
     * setDate on the hosting TrainActivity, which reloads the pages.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        public static DatePickerFragment newInstance() {
            DatePickerFragment fragment = new DatePickerFragment();
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar minDate = Calendar.getInstance();
            Calendar maxDate = Calendar.getInstance();
            maxDate.add(Calendar.DATE, 21);
            Calendar calendar = Calendar.getInstance();
            // Opens on the day already selected in the activity, or on today before any load has
            // set one.
            Date date = ((TrainActivity)getActivity()).date;
            if (date != null) {
                calendar.setTime(date);
            }
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
            // setMinDate and setMaxDate only exist from API 11. On older devices any day can be
            // picked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
                dialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
            }
            return dialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Starts from the current instant, so only year, month and day change and the time of
            // day stays as it is now. The month arrives zero-based from DatePicker, which matches
            // Calendar.MONTH.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DATE, day);
            ((TrainActivity)getActivity()).setDate(calendar.getTime());
        }
    }

    /**
     * Expandable list of regions and their stations, read from TrainCache.stations. Tapping a
     * station scrolls the activity's pager to that station's tab and closes the dialog.
     */
    public static class StationPickerDialog extends DialogFragment implements
            ExpandableListView.OnGroupExpandListener,
            ExpandableListView.OnChildClickListener {
        private ExpandableListView stationList;
        private List<RouteGroup> regions;
        /**
         * Index of the one open region, or -1 when none has been opened yet.
         */
        private int expandedGroup = -1;
        private IconDrawable primaryStar;
        private IconDrawable accentStar;

        public static StationPickerDialog newInstance() {
            StationPickerDialog fragment = new StationPickerDialog();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        @SuppressLint("InflateParams") @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity context = this.getActivity();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(AppResources.Layout.dialog_train_stations, null);
            this.stationList = (ExpandableListView) view.findViewById(AppResources.Ids.list_view);
            this.accentStar = new IconDrawable(context, MaterialIcons.md_star);
            this.accentStar.color(ContextCompat.getColor(context, AppResources.ColorRes.app_color_accent));
            this.accentStar.sizeDp(16);
            this.primaryStar = new IconDrawable(this.getActivity(), MaterialIcons.md_star);
            this.primaryStar.color(ContextCompat.getColor(context, AppResources.ColorRes.app_color_primary));
            this.primaryStar.sizeDp(12);
            // Filled in by TrainLoadTask. If the dialog opens before any load has finished, this
            // is null and the list is left without an adapter, so it shows empty.
            this.regions = TrainCache.stations;
            if (this.regions != null) {
                this.stationList.setAdapter(new StationAdapter());
                this.stationList.setOnChildClickListener(this);
                this.stationList.setOnGroupExpandListener(this);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(AppResources.Strings.train_dialog_station_title)
                    .setView(view)
                    .setPositiveButton(AppResources.Strings.dialog_submit,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
            return builder.create();
        }

        @Override
        public void onGroupExpand(int groupPosition) {
            // Keeps at most one region open: opening another one collapses the previous one.
            // Re-expanding the same group leaves it open.
            if ((this.expandedGroup != -1) && (this.expandedGroup != groupPosition)) {
                this.stationList.collapseGroup(this.expandedGroup);
            }
            this.expandedGroup = groupPosition;
        }

        @Override
        public boolean onChildClick(ExpandableListView parent, View v,
                                    int groupPosition, int childPosition, long id) {
            // Positions map directly into the same regions list the adapter draws from, so the
            // tapped row and the looked-up stop always agree.
            StopPoint point = this.regions.get(groupPosition).stops.get(childPosition);
            ((TrainActivity) this.getActivity()).selectStation(point.id);
            this.getDialog().dismiss();
            // Returning false leaves default click handling in place. The dialog is already
            // dismissed at this point.
            return false;
        }

        /**
         * Reads regions directly by position, with no copy of its own, so it reflects whatever
         * list the dialog captured in onCreateDialog.
         */
        private class StationAdapter extends BaseExpandableListAdapter {
            @Override
            public int getGroupCount() {
                return regions.size();
            }

            @Override
            public int getChildrenCount(int groupPosition) {
                return regions.get(groupPosition).stops.size();
            }

            @Override
            public Object getGroup(int groupPosition) {
                return regions.get(groupPosition);
            }

            @Override
            public Object getChild(int groupPosition, int childPosition) {
                return regions.get(groupPosition).stops.get(childPosition);
            }

            @Override
            public long getGroupId(int groupPosition) {
                return groupPosition;
            }

            @Override
            public long getChildId(int groupPosition, int childPosition) {
                // Packs both positions into one number: group 2, child 15 gives 20015. This stays
                // distinct while every group has fewer than 10000 stops.
                return groupPosition * 10000 + childPosition;
            }

            @Override
            public boolean hasStableIds() {
                return false;
            }

            @SuppressLint("InflateParams")
            @Override
            public View getGroupView(int groupPosition, boolean isExpanded,
                                     View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(
                            AppResources.Layout.listitem_region, null);
                }
                RouteGroup group = regions.get(groupPosition);
                TextView textView = (TextView)convertView.findViewById(AppResources.Ids.text_view);
                textView.setText(group.name);
                return convertView;
            }

            @SuppressLint("InflateParams")
            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                     View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(
                            AppResources.Layout.listitem_station, null);
                }
                StopPoint point = regions.get(groupPosition).stops.get(childPosition);
                TextView view = (TextView)convertView.findViewById(AppResources.Ids.text_view);
                view.setText(point.name);
                ImageView imageView = (ImageView)convertView.findViewById(AppResources.Ids.image_view);
                // Marks stations by their sequence value. A value of 5 or more gets the larger
                // accent star (16dp), 3 or 4 gets the smaller primary star (12dp), and lower
                // values get none. Clearing the image is needed because recycled rows may still
                // carry a star.
                if (point.sequence >= 5) {
                    imageView.setImageDrawable(accentStar);
                } else if (point.sequence >= 3) {
                    imageView.setImageDrawable(primaryStar);
                } else {
                    imageView.setImageDrawable(null);
                }
                return convertView;
            }

            @Override
            public boolean isChildSelectable(int groupPosition, int childPosition) {
                return true;
            }
        }
    }

    /**
     * Dialog that downloads and lists one train's stops, with times for each stop. Dismissing the
     * dialog cancels the download.
     */
    public static class TimetableDialog extends DialogFragment {
        private String trainId;
        private ListView listView;
        private ProgressBar progressBar;
        private TextView nameText;
        private TextView remarkText;
        private Announcement timetable;
        private TimetableLoadTask timetableTask;
        /**
         * Taken from AppConfig.isChinese() and passed to AppConfig.getTrainInfoUrl to pick the URL
         * variant.
         */
        private boolean preferOffline;

        /**
         * Both values travel in the fragment arguments so they survive recreation. onCreateDialog
         * reads only trainId back.
         */
        public static TimetableDialog newInstance(
                String date, String trainId) {
            TimetableDialog fragment = new TimetableDialog();
            Bundle args = new Bundle();
            args.putString("date", date);
            args.putString("trainId", trainId);
            fragment.setArguments(args);
            return fragment;
        }

        @SuppressLint("InflateParams") @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final FragmentActivity activity = getActivity();
            Bundle state = this.getArguments();
            String trainId = state.getString("trainId");
            this.preferOffline = AppConfig.isChinese();
            this.trainId = trainId;
            LayoutInflater inflater = LayoutInflater.from(activity);
            View view = inflater.inflate(AppResources.Layout.dialog_train_timetable, null);
            this.listView = (ListView)view.findViewById(AppResources.Ids.list_view);
            this.progressBar = (ProgressBar)view.findViewById(AppResources.Ids.progress_bar);
            this.nameText = (TextView)view.findViewById(AppResources.Ids.text_name);
            this.remarkText = (TextView)view.findViewById(AppResources.Ids.text_remark);

            AppSettings settings = new AppSettings(getActivity());
            this.nameText.setBackgroundColor(settings.getDarkColor());

            // The load starts while the dialog is being built. The dismiss listener below holds
            // the same reference so it can cancel the load.
            this.timetableTask = new TimetableLoadTask();
            this.timetableTask.execute();

            return new AlertDialog.Builder(activity)
                    .setView(view)
                    .setPositiveButton(AppResources.Strings.dialog_submit,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (timetableTask != null) {
                                // With cancel(true), AsyncTask skips onPostExecute and tries to
                                // interrupt the download.
                                timetableTask.cancel(true);
                            }
                        }
                    })
                    .create();
        }

        private class ScheduleAdapter extends BaseAdapter {
            @Override
            public int getCount() {
                // Reports no rows until a timetable has loaded, so the list can be drawn before
                // data arrives.
                return timetable != null ? timetable.periods.size() : 0;
            }

            @Override
            public Object getItem(int position) {
                return timetable.periods.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @SuppressLint("InflateParams")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(TimetableDialog.this.getActivity());
                    convertView = inflater.inflate(AppResources.Layout.listitem_schedule, null);
                }
                // One row per ServicePeriod. The label goes in the station-name view, start in the
                // arrival view and end in the departure view, each formatted by
                // TrainCache.formatTime.
                ServicePeriod schedule = timetable.periods.get(position);
                TextView textView;

                textView = (TextView)convertView.findViewById(AppResources.Ids.text_stationame);
                textView.setText(schedule.label);
                textView = (TextView)convertView.findViewById(AppResources.Ids.text_arrtime);
                textView.setText(TrainCache.formatTime(schedule.start));
                textView = (TextView)convertView.findViewById(AppResources.Ids.text_deptime);
                textView.setText(TrainCache.formatTime(schedule.end));

                return convertView;
            }
        }

        /**
         * Downloads on a background thread into the dialog's timetable field. It then fills the
         * views on the main thread, through the two helper methods below.
         */
        private class TimetableLoadTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... params) {
                return fetchTimetable(params);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                applyTimetable(aVoid);
            }

            protected Void fetchTimetable(Void... params) {
                TrainDataHandler handler = new TrainDataHandler();
                try {
                    DownloadUtils.fetchInflatedXml(handler,
                            AppConfig.getTrainInfoUrl(preferOffline, trainId));
                    // Only set after a download and parse without an exception, so a failure
                    // leaves the field null.
                    timetable = handler.train;

                } catch (Exception e) {
                    // leave the timetable empty
                }
                return null;
            }

            protected void applyTimetable(Void v) {
                // If the download failed, timetable is null: the progress bar stays visible and no
                // rows are added. The cancel check keeps a dismissed dialog's views untouched.
                if ((timetable != null) && !isCancelled()) {
                    nameText.setText(timetable.getDisplayTitle());
                    // Writes the model's url field into the remark view as plain text.
                    remarkText.setText(timetable.url);
                    progressBar.setVisibility(View.GONE);
                    ScheduleAdapter adapter = new ScheduleAdapter();
                    listView.setAdapter(adapter);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        this.logPageView("Train");
        this.setContentView(AppResources.Layout.activity_train);
        this.setActionBarTitleRes(AppResources.Strings.train_title);

        // The keep-screen-on flag applies only while this window is shown, and is dropped when the
        // activity finishes.
        AppSettings settings = new AppSettings(this);
        if (settings.isLockScreen()) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        this.tabLayout = (TabLayout)this.findViewById(AppResources.Ids.tabs);
        this.tabLayout.setBackgroundColor(settings.getDarkColor());
        // Scrollable mode because there is one tab per station, which can be more than fit across
        // the screen.
        this.tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        this.tabLayout.setVisibility(View.GONE);
        this.stations = new ArrayList<>();
        this.viewPager = (ViewPager)this.findViewById(AppResources.Ids.view_pager);
        this.pagerAdapter = new TrainPagerAdapter(this.getSupportFragmentManager());
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setVisibility(View.GONE);
        this.progressBar = (ProgressBar)this.findViewById(AppResources.Ids.progress_bar);
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.VISIBLE);
        }

        // Clears older cached data files before loading, so TrainLoadTask reads only a current or
        // freshly downloaded file.
        TrainCache.purgeOldFiles(this, false);

        if (CommonUtils.hasLocationPermission(this)) {
            // With a tracker, loading waits for the first fix through update, so the first list
            // can already be sorted by distance.
            this.locationTracker = new LocationTracker(this, false);
            // load without a location if none has arrived after three seconds
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If update has already set a location, it has also started a load, so this
                    // fallback only runs when no fix came in time.
                    if (location == null) {
                        loadTrains();
                    }
                }
            }, 3000);
        } else {
            // Without location permission, the list loads right away in file order, unsorted.
            loadTrains();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Observes only while resumed, so fixes arriving in the background do not start loads.
        if (this.locationTracker != null) {
            this.locationTracker.addObserver(this);
        }
        Date now = new Date();
        // update train list if 10 minute passed
        if (this.location != null && this.lastUpdate != null &&
                (now.getTime() - this.lastUpdate.getTime() > 10 * 60 * 1000)) {
            this.setDate(now);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (this.locationTracker != null) {
            // Matches the addObserver in onResume, so the tracker holds no reference to a paused
            // activity.
            this.locationTracker.removeObserver(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(AppResources.Menu2.train, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == AppResources.Ids.menu_train_select_date) {
            // Both pickers go through CommonUtils.safeCall with the fragment manager and a tag,
            // and both call back into this activity.
            CommonUtils.safeCall(DatePickerFragment.newInstance(),
                    this.getSupportFragmentManager(),
                    "fragment_date_pikcer");

        } else if (itemId == AppResources.Ids.menu_train_select_station) {
            CommonUtils.safeCall(StationPickerDialog.newInstance(),
                    this.getSupportFragmentManager(), "fragment_station_picker");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (this.locationTracker != null) {
            Location location = this.locationTracker.getLocation();
            // Reloads on the first fix, or when the new fix is more than 1000 m from the one the
            // list was sorted for. A move of 800 m keeps the current order and starts no download.
            if ((this.location == null) ||
                    (location.distanceTo(this.location) > 1000)) {
                this.location = location;
                this.loadTrains();
            }
        }
    }

    @Override
    public void onTimetableClick(String date, Timetable timetable) {
        // Opens the timetable dialog using the activity's selected day, formatted by
        // TrainCache.formatDay, together with the tapped timetable's trainId.
        CommonUtils.safeCall(TimetableDialog.newInstance(TrainCache.formatDay(this.date), timetable.trainId),
                this.getSupportFragmentManager(), "fragment_dialog_train");
    }

    /**
     * Synchronized along with setDate and selectStation, so the date default and the reload are
     * done as one step. Each call starts a new TrainLoadTask and does not cancel earlier ones.
     */
    private synchronized void loadTrains() {
        if (this.date == null) {
            this.date = new Date();
        }
        // Title shows the selected day as month abbreviation, day number and weekday, in the
        // device locale.
        this.setActionBarTitle(new SimpleDateFormat("MMM-dd EEE", Locale.getDefault()).format(this.date));
        this.lastUpdate = new Date();
        new TrainLoadTask().execute();
    }

    /**
     * One page per station, built from the activity's current list and date. Because
     * getItemPosition reports every page as changed, notifyDataSetChanged rebuilds them all, so a
     * new date or a new order reaches every page.
     */
    private class TrainPagerAdapter extends FragmentStatePagerAdapter {

        public TrainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets only plain values (the date and the station's id, name, code and
            // address), not the StopPoint object itself.
            StopPoint point = TrainActivity.this.stations.get(position);
            return TimetableFragment.newInstance(
                    TrainActivity.this.date,
                    point.id, point.name, point.code, point.address);
        }

        @Override
        public int getCount() {
            return TrainActivity.this.stations.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TrainActivity.this.stations.get(position).name;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE: recreate the pages whenever the data changes
            return -2;
        }
    }

    /**
     * Does its download and parse off the main thread, keeping the result in its own fields. Only
     * applyTrainData, on the main thread, hands that result to the activity and its views.
     */
    private class TrainLoadTask extends AsyncTask<Void, Void, Void> {

        private boolean loaded = false;
        /**
         * Points at the same list object as TrainCache.timetables, so sorting it also reorders the
         * cached list.
         */
        private List<StopPoint> stations;

        @Override
        protected Void doInBackground(Void... params) {
            return fetchTrainData(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            applyTrainData(result);
        }

        protected Void fetchTrainData(Void... params) {
            if (!this.isCancelled()) {
                File cacheFile = TrainCache.getCacheFile(TrainActivity.this);
                // A file that TrainCache.isFresh rejects, or one that does not exist, triggers a
                // download. A fresh file is parsed straight away.
                boolean updated = !TrainCache.isFresh(cacheFile);
                // A failed download falls back to the existing cached file. Without one, it waits
                // 1 second and tries again.
                while ((!this.isCancelled()) && updated) {
                    try {
                        String url = AppConfig.getTrainDataUrl(AppConfig.isChinese());
                        // Writes the download atomically, so a failed download does not corrupt
                        // the file parsed below.
                        DownloadUtils.downloadFileAtomically(TrainActivity.this, url, cacheFile);
                        updated = false;

                    } catch (Exception e) {
                        // use the old file if there is one, otherwise retry
                        updated = !cacheFile.exists();
                        if (updated) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ex) {
                            }
                        }
                    }
                }
                // parse the cached file, even if it is an old one
                if (cacheFile.exists()) {
                    try {
                        StationDataHandler handler = new StationDataHandler();
                        // One parse fills all four TrainCache lists together, so the station
                        // picker and the pager read data from the same file.
                        DownloadUtils.parseInflatedXml(handler, new FileInputStream(cacheFile));
                        TrainCache.routesById = handler.providers;
                        TrainCache.colorsById = handler.transportTypes;
                        TrainCache.stations = handler.regions;
                        TrainCache.timetables = handler.stations;
                        this.stations = TrainCache.timetables;
                        if (TrainActivity.this.locationTracker != null) {
                            // Reads the latest fix on this background thread, and it also becomes
                            // the reference point for the 1000 m check in update.
                            TrainActivity.this.location = TrainActivity.this.locationTracker.getLocation();
                            if (TrainActivity.this.location != null) {
                                Collections.sort(this.stations, new Comparator<Object>() {
                                    @Override
                                    public int compare(Object o1, Object o2) {
                                        return compareByDistance(
                                                (StopPoint) o1, (StopPoint) o2);
                                    }

                                    private int compareByDistance(StopPoint p1, StopPoint p2) {
                                        Location loc1 = new Location("");
                                        loc1.setLongitude(p1.latitude);
                                        loc1.setLatitude(p1.longitude);
                                        Location loc2 = new Location("");
                                        loc2.setLongitude(p2.latitude);
                                        loc2.setLatitude(p2.longitude);
                                        // Distances in metres, truncated to int. For 1200.7 m and
                                        // 800.2 m the result is 400, so the first station sorts
                                        // after the second. Stations less than a metre apart
                                        // compare as equal.
                                        return (int) (loc1.distanceTo(TrainActivity.this.location) -
                                                loc2.distanceTo(TrainActivity.this.location));
                                    }
                                });
                            }
                        }
                        // Set only after the parse and the optional sort both finish without an
                        // exception. Otherwise the activity keeps its previous list and views.
                        this.loaded = true;

                    } catch (Exception e) {
                        // error in reading
                        // do nothing
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the main thread after fetchTrainData, so it is the only place where the
         * activity's list and views change.
         */
        protected void applyTrainData(Void v) {
            if (!this.isCancelled()) {
                try {
                    if (this.loaded) {
                        TrainActivity.this.stations = this.stations;
                        // Swapping the list before notifying makes the adapter count and pages
                        // come from the new data.
                        TrainActivity.this.pagerAdapter.notifyDataSetChanged();
                        TrainActivity.this.tabLayout.setVisibility(View.VISIBLE);
                        TrainActivity.this.viewPager.setVisibility(View.VISIBLE);
                        TrainActivity.this.progressBar.setVisibility(View.GONE);
                        // Rebuilds the tabs from the pager's page titles, so this has to run after
                        // notifyDataSetChanged.
                        TrainActivity.this.tabLayout.setupWithViewPager(
                                TrainActivity.this.viewPager);
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * Used by the date picker and by the ten-minute refresh in onResume. The new date applies to
     * the reload that follows right away.
     */
    private synchronized void setDate(Date date) {
        this.date = date;
        this.loadTrains();
    }

    private synchronized void selectStation(String stationId) {
        // Linear search by id. Only the first match is selected, and an id that is not in the list
        // leaves the current page unchanged.
        for (int i = 0; i < this.stations.size(); i++) {
            if (this.stations.get(i).id.equals(stationId)) {
                this.viewPager.setCurrentItem(i);
                break;
            }
        }
    }
}
