/*
 * Shows the user's saved stop groups as swipeable pages, one StopListView per group, with tabs
 * when there are two or more groups. A load runs in three steps: onLoadStart makes an empty
 * loadedGroups list, loadInBackground fills it from RouteStore with ArrivalInfo models from
 * arrivalTimer, and onLoadFinished builds the views and swaps the list into groups, which the
 * pager adapter reads. Each ArrivalInfo is watched by stopObserver, and a STOP_CHANGED event
 * starts a StopLoadTask that fetches the route and moves saved stops whose dir is no longer on it.
 * Group dialogs report back through onResult, and the visible page index is kept in shared
 * preferences across pauses.
 */
package com.weltevio.bustracker.activities;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.base.BaseStopActivity;
import com.weltevio.bustracker.data.AppSettings;
import com.weltevio.bustracker.data.BusService;
import com.weltevio.bustracker.data.RouteStore;
import com.weltevio.bustracker.data.RouteStore.StopEntry;
import com.weltevio.bustracker.data.RouteStore.StopGroup;
import com.weltevio.bustracker.dialogs.RemoveGroupDialog;
import com.weltevio.bustracker.dialogs.RenameGroupDialog;
import com.weltevio.bustracker.dialogs.ReorderFavoritesDialog;
import com.weltevio.bustracker.dialogs.ReorderGroupDialog;
import com.weltevio.bustracker.dialogs.ResultCallback;
import com.weltevio.bustracker.models.ArrivalInfo;
import com.weltevio.bustracker.models.Route;
import com.weltevio.bustracker.models.RouteBranch;
import com.weltevio.bustracker.models.Stop;
import com.weltevio.bustracker.tracker.RouteEvent;
import com.weltevio.bustracker.tracker.RouteTracker;
import com.weltevio.bustracker.util.CommonUtils;
import com.weltevio.bustracker.widgets.EmptyView;
import com.weltevio.bustracker.widgets.StopListView;
import com.weltevio.bustracker.widgets.StopView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FavoritesActivity extends BaseStopActivity implements ResultCallback {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private PagerAdapter pagerAdapter;
    private ProgressBar progressBar;
    private EmptyView emptyView;

    /**
     * Groups currently shown by the pager. It stays null until the first load finishes, which is
     * how checkGroupsChanged and onLoadFinished tell a first load from a reload.
     */
    private List<GroupTab> groups;
    /**
     * Filled during a load and assigned to groups only in onLoadFinished, so the adapter never
     * reads a half-built list.
     */
    private List<GroupTab> loadedGroups;

    /**
     * Background route reloads keyed by route id. A route id that already has an entry starts no
     * new task.
     */
    private HashMap<Integer, StopLoadTask> loadTasks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logPageView("Favorite");
        setContentView(R.layout.activity_favorites);

        setActionBarTitleRes(R.string.favorites_title);

        AppSettings appSettings = new AppSettings(this);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setBackgroundColor(appSettings.getDarkColor());
        // Tabs, pager and empty view stay hidden and the progress bar shows until onLoadFinished
        // decides which of them to show.
        tabLayout.setVisibility(View.GONE);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new TabPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        emptyView = (EmptyView) findViewById(R.id.empty_view);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
            emptyView.setContent(EmptyView.EmptyType.Heart, R.string.favorites_emtpy_title, R.string.favorites_empty_summary);
        }

        loadTasks = new HashMap<>();

        View separator = findViewById(R.id.separator);
        if (separator != null)
            separator.setBackgroundColor(appSettings.getDarkColor());

        buildActions(true, false, true, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume. The first resume does the initial load, and later ones reload only
        // when the stored groups differ in size from the shown ones.
        checkGroupsChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the visible page so that the next first load can reopen the same group through
        // loadPageIndex.
        if (viewPager != null)
            openRouteInfo(viewPager.getCurrentItem());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.favoites, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Menu actions need a current group. With no groups, every item falls through to super
        // without opening a dialog.
        if (groups != null && groups.size() > 0) {
            StopGroup group = groups.get(viewPager.getCurrentItem()).group;
            if (id == R.id.menu_favorites_group_reorder)
                showReorderDialog();
            else if (id == R.id.menu_favorites_group_rename)
                showRenameDialog(group);
            else if (id == R.id.menu_favorites_group_remove)
                showRemoveDialog(group);
            else if (id == R.id.menu_favorites_reorder)
                showFavoritesReorderDialog(group);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Compares sizes only. A reload happens when the stored group count differs, or when any
     * group's stop count differs from its shown list. For example, stored groups with 3 and 5
     * stops against shown lists of 3 and 4 reload at the second group. A rename or reorder that
     * keeps every count does not reload here; onResult reloads for "refresh".
     */
    private void checkGroupsChanged() {
        if (groups == null)
            loadData();
        else {
            RouteStore database = new RouteStore(this);
            List<StopGroup> realGroups = database.loadGroups();
            if (realGroups.size() == groups.size()) {
                for (int i = 0; i < realGroups.size(); i++) {
                    StopGroup realGroup = realGroups.get(i);
                    GroupTab group = groups.get(i);
                    if (realGroup.stops.size() != group.stopList.size()) {
                        loadData();
                        break;
                    }
                }

            } else
                loadData();
        }
    }

    /**
     * Returns 0 when nothing has been stored yet.
     */
    private int loadPageIndex() {
        SharedPreferences favoritesData = getSharedPreferences("favorites", MODE_PRIVATE);
        return favoritesData.getInt("favorites_page_index", 0);
    }

    /**
     * Writes the index that loadPageIndex reads back. apply() saves without blocking the pause.
     */
    private void openRouteInfo(int index) {
        SharedPreferences favoritesData = getSharedPreferences("favorites", MODE_PRIVATE);
        favoritesData.edit().putInt("favorites_page_index", index).apply();
    }

    @Override
    public void onResult(Object obj) {
        // Callback from the group dialogs. The string "refresh" forces a full reload, and any
        // other result, null included, only runs the size check.
        if ("refresh".equals(obj))
            loadData();
        else
            checkGroupsChanged();
    }

    @Override
    protected void onLoadStart() {
        // loadInBackground adds to this list, so this must run first on each load.
        loadedGroups = new ArrayList<>();
    }

    @Override
    protected void loadInBackground() {
        // For each stored group, rebuilds a Stop from each saved entry with a zero index and 0.0
        // coordinates, gets its ArrivalInfo from arrivalTimer and attaches stopObserver to it.
        RouteStore database = new RouteStore(this);
        List<StopGroup> realGroups = database.loadGroups();
        // Any exception ends the walk. Groups added before it stay in loadedGroups and are still
        // shown by onLoadFinished.
        try {
            for (StopGroup realGroup : realGroups) {
                List<ArrivalInfo> stopList = new ArrayList<>();
                List<StopEntry> stops = realGroup.stops;
                database.prepare(this);
                for (StopEntry stop : stops) {
                    Stop model = Stop.create(stop.city, stop.routeId, stop.routeName, stop.direction, stop.destination,
                            stop.dir, stop.stopName, 0, 0.0, 0.0);
                    ArrivalInfo info = arrivalTimer.getStopModel(model);
                    info.addObserver(stopObserver);
                    stopList.add(info);

                    // Non-pending stops have their progress refreshed on the route's tracker at
                    // once. A route with no tracker is skipped.
                    if (!stop.pending) {
                        RouteTracker tracker = arrivalTimer.getTracker(stop.routeId);
                        if (tracker != null)
                            tracker.updateStopProgress(stop.dir);
                    }
                }

                GroupTab tab = new GroupTab();
                tab.title = realGroup.name;
                tab.group = realGroup;
                tab.stopList = stopList;
                loadedGroups.add(tab);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onLoadFinished() {
        try {
            // A first load restores the saved page, while a reload keeps the tab the user is on.
            int pageIndex = groups == null ? loadPageIndex() : tabLayout.getSelectedTabPosition();
            for (int i = 0; i < loadedGroups.size(); i++) {
                GroupTab group = loadedGroups.get(i);
                // Views are created here on the UI thread, not in loadInBackground.
                group.view = new StopListView(this);
                group.view.setData(group.group.id, StopView.StopMode.Extended, group.stopList);
            }

            groups = loadedGroups;
            // getItemPosition returns POSITION_NONE, so this makes the pager drop its old pages
            // and ask for the new views.
            pagerAdapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(groups.size() > 0 ? View.GONE : View.VISIBLE);
            viewPager.setVisibility(groups.size() > 0 ? View.VISIBLE : View.GONE);
            // Tabs appear only with two or more groups and scroll once there are three or more. A
            // single group shows the pager alone.
            tabLayout.setVisibility(groups.size() > 1 ? View.VISIBLE : View.GONE);
            tabLayout.setTabMode(groups.size() > 2 ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED);
            tabLayout.setupWithViewPager(viewPager);

            // Page 0 is selected by default after setup, so only later pages need selecting. An
            // index past the end is clamped; for example, a stored 4 with 3 groups selects tab 2.
            if (pageIndex > 0) {
                if (pageIndex >= groups.size())
                    pageIndex = groups.size() - 1;
                TabLayout.Tab tab = tabLayout.getTabAt(pageIndex);
                if (tab != null)
                    tab.select();
            }

            pagerAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
        }
    }

    // Dialogs
    private synchronized void showReorderDialog() {
        FragmentManager fm = getSupportFragmentManager();
        ReorderFavoritesDialog editNameDialog = ReorderFavoritesDialog.newInstance();
        CommonUtils.showDialog(editNameDialog, fm, "fragment_dialog_group_reorder");
    }

    private synchronized void showRenameDialog(StopGroup group) {
        FragmentManager fm = getSupportFragmentManager();
        RenameGroupDialog editNameDialog = RenameGroupDialog.newInstance(group.id);
        CommonUtils.showDialog(editNameDialog, fm, "fragment_dialog_group_rename");
    }

    private synchronized void showRemoveDialog(StopGroup group) {
        FragmentManager fm = getSupportFragmentManager();
        RemoveGroupDialog editNameDialog = RemoveGroupDialog.newInstance(group.id);
        CommonUtils.showDialog(editNameDialog, fm, "fragment_dialog_group_remove");
    }

    private synchronized void showFavoritesReorderDialog(StopGroup group) {
        FragmentManager fm = getSupportFragmentManager();
        ReorderGroupDialog editNameDialog = ReorderGroupDialog.newInstance(group);
        CommonUtils.showDialog(editNameDialog, fm, "fragment_dialog_favorites_reorder");
    }

    /**
     * On a STOP_CHANGED event, the observable is cast to RouteTracker and a StopLoadTask starts
     * for its route id unless loadTasks already holds one. Other events are ignored, and arg must
     * be a RouteEvent.
     */
    private Observer stopObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            RouteEvent event = (RouteEvent)arg;
            if (event == RouteEvent.STOP_CHANGED) {
                RouteTracker stop = (RouteTracker) o;
                int routeId = stop.getRouteId();

                if (!loadTasks.containsKey(routeId)) {
                    StopLoadTask loadTask = new StopLoadTask(stop);
                    loadTask.execute();
                    loadTasks.put(routeId, loadTask);
                }
            }
        }
    };

    // Tabs
    private class GroupTab {
        /**
         * One page's data: the tab label copied from the group name, the stored group, the list
         * view set in onLoadFinished, and the ArrivalInfo list that view displays.
         */
        public String title;
        public StopGroup group;
        public StopListView view;
        public List<ArrivalInfo> stopList;
    }

    /**
     * Serves each group's prebuilt view. getCount and getPageTitle tolerate groups being null
     * before the first load.
     */
    private class TabPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return groups != null ? groups.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so an identity check is
            // enough.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return groups != null ? groups.get(position).title : "";
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page counts as gone on each notify, since a reload replaces all the views.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            StopListView view = groups.get(position).view;
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    // Tasks
    private class StopLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Route fetched in the background and its branch list. Both stay null when the fetch
         * fails.
         */
        private Route route;
        private List<RouteBranch> stops;

        private RouteTracker observedStop;
        /**
         * Fetched stops keyed by dir, used to spot saved stops whose dir is no longer on the
         * route.
         */
        private HashMap<Integer, Stop> stopsById;

        public StopLoadTask(RouteTracker stop) {
            observedStop = stop;
            stopsById = new HashMap<>();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after loadStops has finished.
            applyStopChanges(result);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return loadStops(voids);
        }

        /**
         * Any fetch error is swallowed, leaving route and stops null and stopsById empty.
         */
        protected Void loadStops(Void... voids) {
            route = null;
            stops = null;
            try {
                BusService service = new BusService();
                route = service.fetchRoute(observedStop.getRouteId());
                stops = route.messages;
            } catch (Exception ex) {
            }

            // Stops from all branches share one map, so a dir present in two branches keeps the
            // later stop.
            if (stops != null)
                for (RouteBranch branch : stops)
                    for (Stop stop : branch.stops)
                        stopsById.put(stop.dir, stop);

            return null;
        }

        /**
         * Reloads the stored groups; this local groups shadows the activity field, so the shown
         * tabs are untouched. For saved stops of this route whose dir is absent from stopsById, it
         * searches the branch with the same direction for a stop of the same name.
         */
        protected void applyStopChanges(Void result) {
            try {
                List<Integer> pendingComplete = new ArrayList<>();
                HashMap<Integer, Integer> directionMap = new HashMap<>();

                RouteStore database = new RouteStore(FavoritesActivity.this);
                List<StopGroup> groups = database.loadGroups();
                for (StopGroup group : groups) {
                    for (StopEntry savedStop : group.stops) {
                        // A saved stop missing from the route is moved to the stop with the same name in its direction
                        if (savedStop.routeId == route.type && !stopsById.containsKey(savedStop.dir)) {
                            boolean directionFound = false;
                            for (RouteBranch branch : stops) {
                                if (branch.direction == savedStop.direction) {
                                    for (Stop branchStop : branch.stops) {
                                        if (branchStop.stopName.equals(savedStop.stopName)) {
                                            // Example: saved dir 120 is absent and the branch has
                                            // a stop of the same name with dir 135. The map then
                                            // gets 120 to 135, and the saved entry now holds 135.
                                            directionMap.put(savedStop.dir, branchStop.dir);
                                            savedStop.dir = branchStop.dir;
                                            directionFound = true;
                                            break;
                                        }
                                    }
                                    // Only the first branch whose direction matches is searched,
                                    // whether a match was found or not.
                                    break;
                                }
                            }

                            // A pending stop with no match is marked done, and its dir is queued
                            // for updateStopProgress.
                            if (!directionFound && savedStop.pending) {
                                savedStop.pending = false;
                                pendingComplete.add(savedStop.dir);
                            }
                        }
                    }
                }

                for (int dir : pendingComplete)
                    observedStop.updateStopProgress(dir);

                // The tracker gets the old-to-new dir map and is restarted only when at least one
                // stop moved.
                if (directionMap.size() > 0) {
                    observedStop.remapStops(directionMap);
                    observedStop.stop();
                    observedStop.start();
                }

                // Calls save on the same store whose loaded entries were just edited, then logs a
                // debug line with the route destination.
                database.save();
                CommonUtils.logDebug("站牌異動：" + route.destination);
            } catch (Exception ex) {
            }
        }
    }
}
