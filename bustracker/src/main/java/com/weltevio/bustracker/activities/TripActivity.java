/*
 * Downloads trip data by region and shows it as fixed tabs, one TripRegionFragment per region.
 * Each onResume asks loadTrips for a load; the loadTask field lets only one TripLoadTask run at a
 * time, and applyTrips clears it. Taps inside a region come back through the TripListener
 * callbacks: a line opens RouteActivity, and the ticket, time and web links open a view intent for
 * a URI.
 */
package com.weltevio.bustracker.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;

import com.weltevio.bustracker.AppResources;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.data.AppConfig;
import com.weltevio.bustracker.data.AppSettings;
import com.weltevio.bustracker.fragments.TripRegionFragment;
import com.weltevio.bustracker.models.RouteCollection;
import com.weltevio.bustracker.models.RouteRecord;
import com.weltevio.bustracker.parse.RegionParser;
import com.weltevio.bustracker.util.CommonUtils;
import com.weltevio.bustracker.util.DownloadUtils;

import java.util.List;

public class TripActivity extends BaseActivity implements TripRegionFragment.TripListener {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TripPagerAdapter pagerAdapter;
    /**
     * Null until the first load succeeds. The pager adapter checks for null and reports no pages
     * until then.
     */
    private List<RouteCollection> trips;
    private ProgressBar progressBar;

    private TripLoadTask loadTask;
    /**
     * Taken from AppSettings.isChineseLocale() and passed to AppConfig.getTaiwanTripUrl to pick
     * the URL variant.
     */
    private boolean compactMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.logPageView("Trip");
        this.setContentView(AppResources.Layout.activity_trip);
        this.setActionBarTitleRes(AppResources.Strings.trip_title);

        AppSettings settings = new AppSettings(this);
        this.compactMode = settings.isChineseLocale();

        this.tabLayout = (TabLayout)this.findViewById(AppResources.Ids.tabs);
        this.tabLayout.setBackgroundColor(settings.getDarkColor());
        // Fixed mode: every region tab is shown at once, with no scrolling.
        this.tabLayout.setTabMode(TabLayout.MODE_FIXED);
        this.tabLayout.setVisibility(View.GONE);
        this.viewPager = (ViewPager)this.findViewById(AppResources.Ids.view_pager);
        this.pagerAdapter = new TripPagerAdapter(this.getSupportFragmentManager());
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setVisibility(View.GONE);
        this.progressBar = (ProgressBar)this.findViewById(AppResources.Ids.progress_bar);
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.VISIBLE);
        }

        View separator = this.findViewById(AppResources.Ids.separator);
        if (separator != null) {
            separator.setBackgroundColor(settings.getDarkColor());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.loadTrips();
    }

    @Override
    public void onLineClick(RouteRecord record) {
        // Passes outside as true, the record's count as routeKey and its name as routeName, all as
        // extras for RouteActivity.
        Intent intent = new Intent(this, RouteActivity.class);
        intent.putExtra("outside", true);
        intent.putExtra("routeKey", record.count);
        intent.putExtra("routeName", record.name);
        this.startActivity(intent);
    }

    @Override
    public void onTicketClick(RouteRecord record) {
        // Each link callback parses one RouteRecord field as a URI and leaves the choice of
        // handler to the system: origin here, destination for times and version for the web page.
        this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(record.origin)));
    }

    @Override
    public void onTimeClick(RouteRecord record) {
        this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(record.destination)));
    }

    @Override
    public void onWebClick(RouteRecord record) {
        this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(record.version)));
    }

    private synchronized void loadTrips() {
        // make asynchronous call to load trip data
        if ((this.loadTask == null) && this.isActive()) {
            this.loadTask = new TripLoadTask();
            this.loadTask.execute();
        }
    }

    private class TripPagerAdapter extends FragmentStatePagerAdapter {

        public TripPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page receives the whole RouteCollection for its region.
            return TripRegionFragment.newInstance(TripActivity.this.trips.get(position));
        }

        @Override
        public int getCount() {
            return TripActivity.this.trips == null ? 0 : TripActivity.this.trips.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TripActivity.this.trips == null ? "" :
                    TripActivity.this.trips.get(position).name;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE: recreate the pages whenever the data changes
            return -2;
        }
    }

    /**
     * Keeps the parser it last used, and only applyTrips publishes its regions to the activity.
     */
    private class TripLoadTask extends AsyncTask<Void, Void, Void> {

        private boolean loaded = false;
        private RegionParser tripData = null;

        @Override
        protected Void doInBackground(Void... params) {
            return fetchTrips(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            applyTrips(result);
        }

        protected Void fetchTrips(Void... params) {
            // Retries without delay until a parse succeeds or isActive() no longer holds. A fresh
            // parser is used on each attempt so a failed attempt leaves nothing behind.
            while ((!this.loaded) && TripActivity.this.isActive()) {
                try {
                    this.tripData = new RegionParser();
                    DownloadUtils.fetchInflatedXml(this.tripData,
                            AppConfig.getTaiwanTripUrl(compactMode));
                    // Reached only when fetchInflatedXml completes without an exception.
                    this.loaded = true;
                } catch (Exception e) {
                    // continue; do nothing.
                }
            }
            return null;
        }

        protected void applyTrips(Void v) {
            // Cleared before any check, so a later resume can start a new load even when this one
            // failed or ended while paused.
            TripActivity.this.loadTask = null;
            if (TripActivity.this.isActive()) {
                try {
                    if (this.loaded) {
                        TripActivity.this.progressBar.setVisibility(View.GONE);
                        TripActivity.this.viewPager.setVisibility(View.VISIBLE);
                        TripActivity.this.tabLayout.setVisibility(View.VISIBLE);
                        // The regions are published before notifyDataSetChanged and
                        // setupWithViewPager, so the pages and tab titles come from the new list.
                        TripActivity.this.trips = this.tripData.regions;
                        TripActivity.this.pagerAdapter.notifyDataSetChanged();
                        TripActivity.this.tabLayout.setupWithViewPager(
                                TripActivity.this.viewPager);
                        CommonUtils.logDebug("Taiwan trip data downloaded.");
                    }
                } catch (Exception e) {
                    // do nothing.
                }
            }
        }
    }
}
