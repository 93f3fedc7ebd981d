/*
 * SearchActivity lets the user find bus routes with on-screen keypads, a toolbar search box or the
 * saved favorites, and shows the results in one list. Key presses go to onKeyPressed, which edits
 * the query string and picks a filter code. loadRoutes runs the matching BusDatabase query into
 * the routes field, and updateListVisibility shows or hides the list and refreshes RouteAdapter.
 * The routes field is shared by the adapter, the click handlers and the favorite checkboxes, so it
 * must always be the list the rows were drawn from. Removing a favorite takes two steps:
 * unchecking stores pendingCheckBox and pendingRoute and shows a ConfirmDialog, and onConfirm or
 * onCancel finishes the change. Two dialog fragments let the user reorder favorites or pick an
 * action for a long-pressed route.
 */
package com.weltevio.bustracker.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.IoniconsIcons;
import com.mobeta.android.dslv.DragSortListView;
import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.data.AppConfig;
import com.weltevio.bustracker.data.AppSettings;
import com.weltevio.bustracker.data.BusDatabase;
import com.weltevio.bustracker.data.CityNames;
import com.weltevio.bustracker.data.RouteStore;
import com.weltevio.bustracker.dialogs.ConfirmDialog;
import com.weltevio.bustracker.dialogs.ConfirmListener;
import com.weltevio.bustracker.models.Route;
import com.weltevio.bustracker.util.CommonUtils;
import com.weltevio.bustracker.widgets.EmptyView;
import com.weltevio.bustracker.widgets.KeyboardView;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for searching routes
 */
public class SearchActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ConfirmListener, KeyboardView.KeypadListener {
    /**
     * Current result list. loadRoutes and refreshFavorites replace it as a whole, and the click
     * handlers index it by list position, so it must match what the adapter last drew.
     */
    private List<Route> routes;
    private RouteAdapter routeAdapter;
    private ListView routeList;
    /**
     * Keypad text. refreshFavorites sets it to favoriteTitle, and onKeyPressed checks for that
     * value so the next key starts a new query instead of appending to the title.
     */
    private String query = "";
    /**
     * Which keypad panel is in front; the "返回" key reads it to know which panel to slide away.
     */
    private int keyboardMode = KEYBOARD_MODE_MAIN;
    private KeyboardView keyboard;
    private KeyboardView moreKeyboard;
    private KeyboardView areaKeyboard;
    /**
     * Key label sets tested with containsAny in onKeyPressed, in this order: cities, prefixes,
     * operators, route types. A label found in more than one set takes the first branch that
     * matches.
     */
    private String[] cityNames = CityNames.getCityNames();
    /**
     * Prefix keys start a fresh query instead of appending, so pressing "紅" after "30" gives the
     * query "紅", not "30紅".
     */
    private String[] routePrefixes = new String[] {"F", "R", "T", "紅", "藍", "綠", "棕", "橘", "黃", "小", "R", "BL", "G", "BR", "O", "Y", "S", "M"};
    private String[] operatorNames = new String[] {"市民", "內科", "南軟", "貓空", "懷恩"};
    private String[] routeTypes = new String[] {"先導", "跳蛙", "幹線"};
    /**
     * Keypad panel codes stored in keyboardMode.
     */
    private static final int KEYBOARD_MODE_MAIN = 0;
    private static final int KEYBOARD_MODE_MORE = 1;
    private static final int KEYBOARD_MODE_AREA = 2;
    /**
     * Filter codes that loadRoutes maps to BusDatabase searches. FILTER_ALL clears the list
     * instead of querying.
     */
    private static final int FILTER_ROUTE_NAME = 0;
    private static final int FILTER_ROUTE_SUFFIX = 1;
    private static final int FILTER_AREA = 2;
    private static final int FILTER_SPECIAL = 3;
    private static final int FILTER_RESERVED = 4;
    private static final int FILTER_ALL = -1;
    /**
     * Intent extra names shared by openRoute, openRouteInfo and openRouteMap.
     */
    private static final String WEB_PARAM_URL = "url";
    private static final String WEB_PARAM_TITLE = "title";
    private static final String ROUTE_PARAM_KEY = "routeKey";
    private static final String ROUTE_PARAM_NAME = "routeName";
    private RouteStore favorites;
    private String favoriteTitle;
    private int accentColor;
    /**
     * Hold the checkbox and route between unchecking a favorite and the ConfirmDialog result.
     * While pendingCheckBox is non-null, a checked event does not add a favorite, which onCancel
     * relies on when it re-checks the box.
     */
    private CompoundButton pendingCheckBox;
    private Route pendingRoute;

    /**
     * Dialog that lists favorites in a drag-sort list. It loads its own RouteStore, and only on
     * submit after a drop does it save the store and hand it to the activity.
     */
    public static class ReorderDialogFragment extends DialogFragment implements DragSortListView.DropListener {
        private LayoutInflater inflater;
        private DragSortListView reorderList;
        private ReorderAdapter adapter;
        private RouteStore favorites;
        private List<Route> routes;
        /**
         * Set by drop, so a submit with no moves skips saving and refreshing.
         */
        private boolean orderChanged = false;

        public static ReorderDialogFragment newInstance() {
            ReorderDialogFragment instance = new ReorderDialogFragment();

            return instance;
        }

        @SuppressLint("InflateParams")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A separate RouteStore is read here, so cancelling leaves the activity's store and
            // list untouched. drop moves items within the list that getFavorites returned from
            // this store.
            FragmentActivity activity = getActivity();
            inflater = LayoutInflater.from(activity);
            favorites = new RouteStore(activity);
            routes = favorites.getFavorites();
            reorderList = (DragSortListView) inflater.inflate(R.layout.list_reorder, null);
            adapter = new ReorderAdapter(activity);
            reorderList.setDropListener(this);
            reorderList.setAdapter(adapter);

            return new AlertDialog.Builder(activity)
                    .setTitle(R.string.search_menu_reorder)
                    .setView(reorderList)
                    .setPositiveButton(R.string.dialog_submit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The activity takes this store so that its next getFavorites call
                            // returns the reordered list. refreshFavorites(false) then swaps it in
                            // without a toast.
                            if (orderChanged) {
                                favorites.saveFavorites();
                                // The cast assumes the fragment is hosted by SearchActivity.
                                SearchActivity searchActivity = (SearchActivity) getActivity();
                                searchActivity.favorites = favorites;
                                searchActivity.refreshFavorites(false);
                            }
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    })
                    .create();
        }

        @Override
        public void drop(int from, int to) {
            orderChanged = true;
            // Remove, then insert at the target index. For [A,B,C], drop(0,2) removes A to give
            // [B,C], then inserts at 2 to give [B,C,A].
            routes.add(to, routes.remove(from));
            adapter.notifyDataSetChanged();
        }

        /**
         * Nothing is added to the ArrayAdapter's own storage; the count and the rows come from the
         * fragment's routes list.
         */
        private class ReorderAdapter extends ArrayAdapter<RouteStore> {
            public ReorderAdapter(Context context) {
                super(context, 0);
            }

            @Override
            public int getCount() {
                return routes.size();
            }

            @SuppressLint("InflateParams")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View routeView = convertView;
                if (routeView == null) {
                    routeView = inflater.inflate(R.layout.listitem_reorder, null);
                }

                // Each row reads "[city] destination", with the city name looked up from route.id.
                Route route = routes.get(position);
                ((TextView) routeView.findViewById(R.id.text_title)).setText(String.format("[%s] %s", CityNames.getCityName(route.id), route.destination));

                return routeView;
            }
        }
    }

    /**
     * Dialog titled with the route's destination that offers three actions for one route: open it,
     * open its info page, or open its map.
     */
    public static class ActionDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {
        private LayoutInflater inflater;
        private ListView listView;
        private BaseAdapter adapter;
        private List<ActionItem> actions;
        private Route route;

        public static ActionDialogFragment newInstance(Route selectedRoute) {
            ActionDialogFragment instance = new ActionDialogFragment();
            // route is a plain field, not an argument, so the fragment must be retained to keep
            // it.
            instance.route = selectedRoute;
            // Retained so the route field survives configuration changes such as rotation.
            instance.setRetainInstance(true);

            return instance;
        }

        @SuppressLint("InflateParams")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity activity = getActivity();

            actions = new ArrayList<>();
            // The action IDs 0 to 2 must match the cases in onItemClick. The order of these calls
            // is the order of the rows.
            actions.add(new ActionItem(0, R.string.search_dialog_action_goto, IoniconsIcons.ion_android_bus));
            actions.add(new ActionItem(1, R.string.search_dialog_action_info, IoniconsIcons.ion_information_circled));
            actions.add(new ActionItem(2, R.string.search_dialog_action_map, IoniconsIcons.ion_map));

            inflater = LayoutInflater.from(activity);
            listView = (ListView) inflater.inflate(R.layout.list_default, null);
            adapter = new ActionAdapter();
            listView.setOnItemClickListener(this);
            listView.setAdapter(adapter);

            return new AlertDialog.Builder(activity)
                    .setTitle(route.destination)
                    .setView(listView)
                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    })
                    .create();
        }

        @Override
        public void onDestroyView() {
            // While the instance is retained, clearing the dismiss message stops the view teardown
            // during a configuration change from dismissing the dialog.
            Dialog dialog = getDialog();
            if (dialog != null && getRetainInstance()) {
                dialog.setDismissMessage(null);
            }
            super.onDestroyView();
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // The position indexes actions directly, because ActionAdapter shows actions in list
            // order.
            ActionItem action = actions.get(position);

            switch (action.actionId) {
                case 0:
                    openRoute(getActivity(), route);
                    break;
                case 1:
                    openRouteInfo(getActivity(), route);
                    break;
                case 2:
                    openRouteMap(getActivity(), route);
                    break;
            }

            // The dialog closes after any row tap, even for an ID with no case.
            dismiss();
        }

        /**
         * Adapter over the actions list. Each row is a label with a tinted icon to its left.
         */
        private class ActionAdapter extends BaseAdapter {
            @Override
            public int getCount() {
                return actions.size();
            }

            @Override
            public Object getItem(int position) {
                return actions.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @SuppressLint("InflateParams")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View itemView = convertView;
                if (itemView == null) {
                    LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                    itemView = layoutInflater.inflate(R.layout.listitem_action, null);
                }

                ActionItem action = actions.get(position);
                // The icon is tinted with the app accent color, sized 24dp, and set as the
                // TextView's left compound drawable.
                IconDrawable drawable = new IconDrawable(getActivity(), action.icon);
                drawable.color(ContextCompat.getColor(getContext(), R.color.app_color_accent));
                drawable.sizeDp(24);
                TextView textView = (TextView) itemView.findViewById(R.id.text_view);
                textView.setText(action.labelResId);
                textView.setCompoundDrawables(drawable, null, null, null);

                return itemView;
            }
        }

        private class ActionItem {
            public int actionId;
            public int labelResId;
            public Icon icon;

            public ActionItem(int actionId, int labelResId, Icon icon) {
                this.actionId = actionId;
                this.labelResId = labelResId;
                this.icon = icon;
            }
        }
    }

    /**
     * Adapter over the activity's routes list. Each row carries a favorite checkbox, and this
     * adapter also handles that checkbox's changes.
     */
    private class RouteAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
        @Override
        public int getCount() {
            return routes.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the Route; the click handlers look routes up in the list
            // themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View routeView = convertView;
            // The checkbox listener is attached only when a row is first inflated, and recycled
            // rows keep it.
            if (routeView == null) {
                LayoutInflater inflater = getLayoutInflater();
                routeView = inflater.inflate(R.layout.listitem_route, null);

                CheckBox checkFavorite = (CheckBox) routeView.findViewById(R.id.checkbox_favorite);
                checkFavorite.setOnCheckedChangeListener(this);
            }

            // Skips binding when the position is past the end of the list, leaving the old row
            // content in place.
            if (position < routes.size()) {
                Route route = routes.get(position);
                ViewGroup routeLayout = (ViewGroup) routeView.findViewById(R.id.linear_layout);
                routeLayout.setBackgroundColor(accentColor);

                TextView textName = (TextView) routeView.findViewById(R.id.text_name);
                textName.setText(route.destination);
                TextView textCity = (TextView) routeView.findViewById(R.id.text_city);
                textCity.setText(CityNames.getCityName(route.id));
                TextView textDescription = (TextView) routeView.findViewById(R.id.text_description);
                textDescription.setText(route.routeNo);

                // The tag is reset so that setChecked does not act on a stale position
                CheckBox checkFavorite = (CheckBox) routeView.findViewById(R.id.checkbox_favorite);
                checkFavorite.setTag(-1);
                // Favorite state is keyed by route.type. The -1 tag set just above makes
                // onCheckedChanged ignore this call.
                checkFavorite.setChecked(favorites.isFavorite(route.type));
                checkFavorite.setTag(position);
            }

            return routeView;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            // The tag holds the row position. It is -1 while getView binds, and any out-of-range
            // value also returns early.
            int position = (int) compoundButton.getTag();
            if (position < 0 || position >= routes.size()) { return; }

            Route route = routes.get(position);
            if (checked) {
                // A non-null pendingCheckBox means onCancel is re-checking a box the user tried to
                // uncheck, so the route is already a favorite and is not added again.
                if (pendingCheckBox == null) {
                    favorites.addFavorite(route.type, route.id, route.direction, route.destination, route.routeNo);
                    CommonUtils.showToast(SearchActivity.this, R.string.search_toast_favorites_added);
                }

                // Compares by reference, so the list refreshes only when routes is the very list
                // object that getFavorites returns.
                if (routes == favorites.getFavorites()) {
                    updateListVisibility();
                }
            } else {
                // Unchecking does not remove the favorite yet. The box and the route are kept
                // until the ConfirmDialog reports back through onConfirm or onCancel.
                pendingCheckBox = compoundButton;
                pendingRoute = route;

                FragmentManager fragmentManager = getSupportFragmentManager();
                CommonUtils.showDialog(ConfirmDialog.newInstance(R.string.search_dialog_remove_favorite_title, R.string.search_dialog_remove_favorite_message), fragmentManager, "fragment_dialog_remove_route");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps run in this order: routes starts as the favorites list so the adapter never
        // sees null, the list stays hidden until updateListVisibility, and the keypads are built
        // last.
        super.onCreate(savedInstanceState);

        logPageView("Search");

        setContentView(R.layout.activity_search);
        setActionBarTitleRes(R.string.search_title);

        favorites = new RouteStore(this);
        routes = favorites.getFavorites();
        favoriteTitle = getResources().getString(R.string.search_text_favorite_routes);

        routeList = (ListView) findViewById(R.id.list_view);
        routeAdapter = new RouteAdapter();
        routeList.setAdapter(routeAdapter);
        routeList.setVisibility(View.GONE);
        routeList.setItemsCanFocus(true);
        routeList.setOnItemClickListener(this);
        routeList.setOnItemLongClickListener(this);
        EmptyView emptyView = (EmptyView) findViewById(R.id.empty_view);
        if (emptyView != null) { emptyView.setContent(EmptyView.EmptyType.Search, R.string.search_emtpy_title, R.string.search_emtpy_summary); }
        keyboardMode = KEYBOARD_MODE_MAIN;
        keyboard = (KeyboardView) findViewById(R.id.keyboard_view0);
        if (keyboard != null) { keyboard.setKeypadViewListener(this); }
        moreKeyboard = (KeyboardView) findViewById(R.id.keyboard_view1);
        if (moreKeyboard != null) { moreKeyboard.setKeypadViewListener(this); }
        areaKeyboard = (KeyboardView) findViewById(R.id.keyboard_view2);
        if (areaKeyboard != null) { areaKeyboard.setKeypadViewListener(this); }
        // Only the main keypad starts visible; the other two panels are shown by crossFade when
        // their keys are pressed.
        moreKeyboard.setVisibility(View.GONE);
        areaKeyboard.setVisibility(View.GONE);

        AppSettings appSettings = new AppSettings(this);
        accentColor = appSettings.getLightColor();

        // The provider exclusions are set on the shared BusDatabase instance before any search
        // runs.
        BusDatabase.getInstance().setExcludedProviders(appSettings.getProvidersFilter());
        if (AppConfig.isTaiwan() && !appSettings.isProvidersFilterSet()) {
            appSettings.setProvidersFilterSet(true);
        }

        // Shows the saved favorites at start when there are any, with no toast when the list is
        // empty.
        refreshFavorites(false);
        setupKeypad();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // The position maps straight into routes, because the adapter draws routes in order.
        openRoute(this, routes.get(position));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
        // Returning true consumes the long press, so no item click follows it.
        CommonUtils.showDialog(ActionDialogFragment.newInstance(routes.get(position)), getSupportFragmentManager(), "fragment_dialog_action");

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);

        // Sets up the toolbar search box as a second way to search. Each change to the text runs a
        // name search at once.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final MenuItem searchItem = menu.findItem(R.id.menu_search_keyword);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(false);
            searchView.setQueryHint(getResources().getString(R.string.search_text_input_keyword));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    // Only non-blank trimmed text searches with FILTER_AREA. Clearing the box,
                    // including the clear on focus loss, leaves the last results and query in
                    // place.
                    String queryString = searchView.getQuery().toString().trim();
                    if (!queryString.equals("")) {
                        SearchActivity.this.query = queryString;
                        loadRoutes(queryString, FILTER_AREA);
                        SearchActivity.this.setActionBarSubtitle(SearchActivity.this.query);
                    }

                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Results are already loaded by onQueryTextChange, so submitting only
                    // collapses the box.
                    MenuItemCompat.collapseActionView(searchItem);
                    return true;
                }
            });

            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean focused) {
                    // On losing focus the box collapses and clears; passing false for the submit
                    // flag means no submit is sent.
                    if (!focused) {
                        MenuItemCompat.collapseActionView(searchItem);
                        searchView.setQuery("", false);
                    }
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Shows the favorites list; if there are none, the current results stay and a toast says
        // so.
        if (itemId == R.id.menu_search_favorite) {
            SearchActivity.this.setActionBarSubtitle(favoriteTitle);
            refreshFavorites(true);
            CommonUtils.showToast(this, R.string.search_toast_favorites_display);
        } else if (itemId == R.id.menu_search_reorder) {
            CommonUtils.showDialog(ReorderDialogFragment.newInstance(), getSupportFragmentManager(), "fragment_dialog_reorder");
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Picks the keypad set for the configured region, checked in this order: Taichung, Taipei,
     * Taiwan. If none match, no keys are added.
     */
    protected void setupKeypad() {
        if (AppConfig.isTaichung()) {
            buildNumericKeypad();
        } else if (AppConfig.isTaipei()) {
            buildRouteKeypad();
        } else if (AppConfig.isTaiwan()) {
            buildAreaKeypad();
        }
    }

    /**
     * Sets main keyboard layout
     *
     * @param columnCount columnCount
     */
    protected void setMainKeyboardLayout(int columnCount) {
        keyboard.setLayout(columnCount);
    }

    /**
     * Sets more keyboard layout
     *
     * @param columnCount columnCount
     */
    protected void setMoreKeyboardLayout(int columnCount) {
        moreKeyboard.setLayout(columnCount);
    }

    /**
     * Sets area keyboard layout
     *
     * @param columnCount columnCount
     */
    protected void setAreaKeyboardLayout(int columnCount) {
        areaKeyboard.setLayout(columnCount);
    }

    /**
     * Adds key to keypad
     *
     * @param keyLabel keyLabel
     * @param keyCol keyCol
     */
    protected void addMainKey(String keyLabel, int keyCol) {
        keyboard.addKey(keyLabel, keyCol);
    }

    /**
     * Adds key to keypad
     *
     * @param keyLabel keyLabel
     * @param keyCol keyCol
     */
    protected void addMoreKey(String keyLabel, int keyCol) {
        moreKeyboard.addKey(keyLabel, keyCol);
    }

    /**
     * Adds key to keypad
     *
     * @param keyLabel keyLabel
     * @param keyCol keyCol
     */
    protected void addAreaKey(String keyLabel, int keyCol) {
        areaKeyboard.addKey(keyLabel, keyCol);
    }

    /**
     * Opens route screen
     *
     * @param activity Activity
     * @param route Route to open
     */
    private static void openRoute(Activity activity, Route route) {
        // Passes route.type as the route key and destination as the name to RouteActivity.
        Intent intent = new Intent(activity, RouteActivity.class);
        intent.putExtra(ROUTE_PARAM_KEY, route.type);
        intent.putExtra(ROUTE_PARAM_NAME, route.destination);
        activity.startActivity(intent);
    }

    /**
     * Opens route detail web
     *
     * @param activity Activity
     * @param route Route
     */
    private static void openRouteInfo(Activity activity, Route route) {
        int typeId = route.type;
        // The page URL is built by AppConfig from route.type and opened in WebActivity with a
        // fixed title.
        String url = AppConfig.getRouteInfoUrl(typeId);

        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra(WEB_PARAM_TITLE, activity.getString(R.string.web_title_route_info));
        intent.putExtra(WEB_PARAM_URL, url);
        activity.startActivity(intent);
    }

    /**
     * Opens route map screen
     *
     * @param activity Activity
     * @param route Route
     */
    private static void openRouteMap(Activity activity, Route route) {
        Intent intent = new Intent(activity, RouteMapActivity.class);
        intent.putExtra(ROUTE_PARAM_KEY, route.type);
        activity.startActivity(intent);
    }

    /**
     * Refreshes favorites
     */
    private void refreshFavorites(boolean displayToast) {
        // With an empty favorites list, routes and query keep their earlier values. Otherwise
        // query becomes favoriteTitle, which marks the favorites view for onKeyPressed.
        List<Route> routeList = favorites.getFavorites();

        if (routeList.size() > 0) {
            routes = routeList;
            query = favoriteTitle;
        } else if (displayToast) {
            CommonUtils.showToast(this, R.string.search_toast_favorites_empty);
        }

        updateListVisibility();
    }

    /**
     * Updates visibility of list views
     */
    private void updateListVisibility() {
        // The adapter is told to refresh only when there are rows; an empty result just hides the
        // list.
        if (routes.size() > 0) {
            routeList.setVisibility(View.VISIBLE);
            routeAdapter.notifyDataSetChanged();
        } else {
            routeList.setVisibility(View.GONE);
        }
    }

    /**
     * Loads routes from database
     *
     * @param keyword keyword
     * @param filter filter type
     */
    private void loadRoutes(String keyword, int filter) {
        // The database is opened for each call and closed in finally, even when a search throws.
        // If it throws, the exception is reported, routes keeps its earlier list, and the
        // visibility update still runs.
        BusDatabase busDatabase = BusDatabase.getInstance();
        SQLiteDatabase db = busDatabase.openDatabase(this);

        try {
            if (filter == FILTER_ROUTE_NAME) {
                routes = busDatabase.searchRoutesByPrefix(db, keyword);
            } else if (filter == FILTER_ROUTE_SUFFIX) {
                routes = busDatabase.searchRoutesBySuffix(db, keyword);
            } else if (filter == FILTER_AREA) {
                routes = busDatabase.searchRoutesByName(db, keyword);
            } else if (filter == FILTER_SPECIAL) {
                routes = busDatabase.findRoutesByCategory(db, keyword);
            } else if (filter == FILTER_ALL) {
                routes = new ArrayList<>();
            } else if (filter == FILTER_RESERVED) {
                // An area key label is turned into a provider code before searching.
                String providerCode = CityNames.getCityCode(keyword);
                routes = busDatabase.findRoutesByProvider(db, providerCode);
            }
        } catch (Exception exception) {
            CommonUtils.reportException(exception);
        } finally {
            db.close();
        }

        updateListVisibility();
    }

    /**
     * Checks if contains any keyword in array
     *
     * @param target query
     * @param keywords keywords
     * @return Boolean
     */
    private boolean containsAny(String target, String[] keywords) {
        // Tests exact equality with each entry, not substring. For example, "紅3" does not match
        // "紅".
        boolean containsAnyKeyword = false;

        for (String keyword: keywords) {
            if (target.equals(keyword)) {
                containsAnyKeyword = true;
                break;
            }
        }

        return containsAnyKeyword;
    }

    /**
     * Does fade in and fade out together
     *
     * @param fadeInView fadeInView
     * @param fadeOutView fadeOutView
     * @param fadeInAnimation fadeInAnimation
     * @param fadeOurAnimation fadeOurAnimation
     */
    private void crossFade(final View fadeInView, final View fadeOutView, int fadeInAnimation, int fadeOurAnimation) {
        // Plays both animations together. The incoming view becomes visible when its animation
        // starts. The outgoing view stays visible while it animates and is set to GONE when it
        // ends, so both are drawn during the transition.
        Animation animation1 = AnimationUtils.loadAnimation(this, fadeInAnimation);
        animation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                fadeInView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        Animation animation2 = AnimationUtils.loadAnimation(this, fadeOurAnimation);
        animation2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                fadeOutView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fadeOutView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        fadeInView.startAnimation(animation1);
        fadeOutView.startAnimation(animation2);
    }

    /**
     * Keypad on key pressed listener
     *
     * @param keyName keyname
     */
    @Override
    public void onKeyPressed(String keyName) {
        // DEL is handled in two places. First the query is shortened here, with the favorites
        // title cleared all at once. Then, since "DEL" matches none of the earlier branches, it
        // reaches the DEL branch below, which searches again. For example, "30" becomes "3" and
        // runs a prefix search for "3".
        if (keyName.equals("DEL")) {
            if (query.equals(favoriteTitle)) {
                query = "";
            } else if (query.length() > 0) {
                query = query.substring(0, query.length() - 1);
            }
        }

        // Panel keys only switch keypads; they leave the query and results unchanged. bringToFront
        // makes the panel sliding in draw above the main keypad.
        if (keyName.equals("分區")) {
            keyboardMode = KEYBOARD_MODE_AREA;
            areaKeyboard.bringToFront();
            crossFade(areaKeyboard, keyboard, R.anim.slide_bottom_in, R.anim.hold);
        } else if (keyName.equals("更多")) {
            keyboardMode = KEYBOARD_MODE_MORE;
            moreKeyboard.bringToFront();
            crossFade(moreKeyboard, keyboard, R.anim.slide_bottom_in, R.anim.hold);
        } else if (keyName.equals("返回")) {
            // The panel being left is brought to front so it stays on top while it slides out over
            // the main keypad.
            KeyboardView contentView = null;
            if (keyboardMode == KEYBOARD_MODE_MORE) {
                contentView = moreKeyboard;
            } else if (keyboardMode == KEYBOARD_MODE_AREA) {
                contentView = areaKeyboard;
            }

            if (contentView != null) {
                contentView.bringToFront();
                crossFade(keyboard, contentView, R.anim.hold, R.anim.slide_bottom_out);
            }

            keyboardMode = KEYBOARD_MODE_MAIN;
        } else if (keyName.equals("重設") || keyName.equals("Reset")) {
            query = "";
            loadRoutes(query, FILTER_ALL);
        } else if (keyName.equals("其他")) {
            query = "";
            loadRoutes("特", FILTER_SPECIAL);
        } else if (keyName.equals("BRT")) {
            query = "";
            loadRoutes("BRT", FILTER_AREA);
        } else if (keyName.equals("夜間")) {
            query = "";
            loadRoutes("夜", FILTER_ROUTE_SUFFIX);
        } else if (keyName.equals("全部") || keyName.equals("All")) {
            query = "";
            loadRoutes("", FILTER_ROUTE_NAME);
        } else if (containsAny(keyName, cityNames)) {
            query = "";
            loadRoutes(keyName, FILTER_RESERVED);
        } else if (containsAny(keyName, routePrefixes)) {
            // A prefix key replaces the query and keeps it, so later digit keys append. For
            // example, "紅" then "3" searches for "紅3".
            query = keyName;
            loadRoutes(query, FILTER_ROUTE_NAME);
        } else if (containsAny(keyName, operatorNames)) {
            // Operator and route-type keys search by their label but clear the query, so the next
            // digit starts a new query.
            query = "";
            loadRoutes(keyName, FILTER_ROUTE_NAME);
        } else if (containsAny(keyName, routeTypes)) {
            query = "";
            loadRoutes(keyName, FILTER_AREA);
        } else if (keyName.equals("DEL")) {
            // An empty query after DEL runs a category search with an empty keyword.
            if (query.length() > 0) {
                loadRoutes(query, FILTER_ROUTE_NAME);
            } else {
                loadRoutes("", FILTER_SPECIAL);
            }
        } else {
            // Any other key, such as a digit, appends to the query. After the favorites view it
            // replaces the title instead. For example, "" then "3" then "0" searches for prefix
            // "30".
            if (query.equals(favoriteTitle)) {
                query = keyName;
            } else {
                query += keyName;
            }

            loadRoutes(query, FILTER_ROUTE_NAME);
        }

        // The subtitle mirrors the query and is blank for keys that clear it.
        if (query.equals("")) {
            SearchActivity.this.setActionBarSubtitle("");
        } else {
            SearchActivity.this.setActionBarSubtitle(query);
        }
    }

    @Override
    public void onConfirm() {
        // Removes the favorite by route.type, then clears the pending state so the next checked
        // event adds favorites again.
        if (pendingRoute != null) {
            favorites.removeFavorite(pendingRoute.type);
            CommonUtils.showToast(this, R.string.search_toast_favorites_removed);
            pendingRoute = null;
            pendingCheckBox = null;
        }

        // The list refreshes only while routes is the favorites list object itself, so a removal
        // during a search leaves the search rows as they are.
        if (routes == favorites.getFavorites()) {
            updateListVisibility();
        }
    }

    @Override
    public void onCancel() {
        if (pendingCheckBox != null) {
            // Re-checks the box while pendingCheckBox is still set, so onCheckedChanged skips
            // addFavorite. The fields are cleared only after that.
            pendingCheckBox.setChecked(true);
            pendingRoute = null;
            pendingCheckBox = null;
        }
    }

    /**
     * Builds numeric keypad
     */
    public void buildNumericKeypad() {
        // Keypad with digits, "A" and DEL on a three-column layout. The two language branches
        // differ only in the second argument given for "0".
        if (AppConfig.isChinese()) {
            setMainKeyboardLayout(3);
            addMainKey("1", 1);
            addMainKey("2", 1);
            addMainKey("3", 1);
            addMainKey("4", 1);
            addMainKey("5", 1);
            addMainKey("6", 1);
            addMainKey("7", 1);
            addMainKey("8", 1);
            addMainKey("9", 1);
            addMainKey("A", 1);
            addMainKey("0", 1);
            addMainKey("DEL", 1);
        } else {
            setMainKeyboardLayout(3);
            addMainKey("1", 1);
            addMainKey("2", 1);
            addMainKey("3", 1);
            addMainKey("4", 1);
            addMainKey("5", 1);
            addMainKey("6", 1);
            addMainKey("7", 1);
            addMainKey("8", 1);
            addMainKey("9", 1);
            addMainKey("A", 1);
            addMainKey("0", 2);
            addMainKey("DEL", 1);
        }
    }

    /**
     * Builds route classification&numeric keypad
     */
    public void buildRouteKeypad() {
        // In Chinese this builds a five-column main keypad of color prefixes and digits plus a
        // four-column "更多" panel of operators, route types, night and other keys. The other branch
        // builds one main keypad whose letter keys are all in routePrefixes, so each starts a new
        // query, and it has no reset key or second panel.
        if (AppConfig.isChinese()) {
            setMainKeyboardLayout(5);
            addMainKey("紅", 1);
            addMainKey("藍", 1);
            addMainKey("1", 1);
            addMainKey("2", 1);
            addMainKey("3", 1);
            addMainKey("綠", 1);
            addMainKey("棕", 1);
            addMainKey("4", 1);
            addMainKey("5", 1);
            addMainKey("6", 1);
            addMainKey("橘", 1);
            addMainKey("小", 1);
            addMainKey("7", 1);
            addMainKey("8", 1);
            addMainKey("9", 1);
            addMainKey("更多", 1);
            addMainKey("F", 1);
            addMainKey("重設", 1);
            addMainKey("DEL", 1);
            addMainKey("0", 1);

            setMoreKeyboardLayout(4);
            addMoreKey("先導", 1);
            addMoreKey("幹線", 1);
            addMoreKey("市民", 1);
            addMoreKey("跳蛙", 1);
            addMoreKey("內科", 1);
            addMoreKey("南軟", 1);
            addMoreKey("夜間", 1);
            addMoreKey("R", 1);
            addMoreKey("貓空", 1);
            addMoreKey("懷恩", 1);
            addMoreKey("其他", 1);
            addMoreKey("T", 1);
            addMoreKey("返回", 4);
        } else {
            setMainKeyboardLayout(5);
            addMainKey("R", 1);
            addMainKey("BL", 1);
            addMainKey("1", 1);
            addMainKey("2", 1);
            addMainKey("3", 1);
            addMainKey("G", 1);
            addMainKey("BR", 1);
            addMainKey("4", 1);
            addMainKey("5", 1);
            addMainKey("6", 1);
            addMainKey("O", 1);
            addMainKey("S", 1);
            addMainKey("7", 1);
            addMainKey("8", 1);
            addMainKey("9", 1);
            addMainKey("M", 1);
            addMainKey("F", 1);
            addMainKey("DEL", 2);
            addMainKey("0", 1);
        }
    }

    /**
     * Builds area keypad
     */
    public void buildAreaKeypad() {
        // In Chinese this builds three panels: main, "更多" and "分區" with area names. Area labels
        // found in CityNames.getCityNames() run provider searches; other labels fall through to
        // the later checks in onKeyPressed. The other branch builds only a three-column numeric
        // keypad with Reset.
        if (AppConfig.isChinese()) {
            setMainKeyboardLayout(5);
            addMainKey("紅", 1);
            addMainKey("藍", 1);
            addMainKey("1", 1);
            addMainKey("2", 1);
            addMainKey("3", 1);
            addMainKey("綠", 1);
            addMainKey("棕", 1);
            addMainKey("4", 1);
            addMainKey("5", 1);
            addMainKey("6", 1);
            addMainKey("橘", 1);
            addMainKey("黃", 1);
            addMainKey("7", 1);
            addMainKey("8", 1);
            addMainKey("9", 1);
            addMainKey("分區", 1);
            addMainKey("更多", 1);
            addMainKey("重設", 1);
            addMainKey("DEL", 1);
            addMainKey("0", 1);

            // The more panel has twelve single keys on four columns; "返回" is given 4.
            setMoreKeyboardLayout(4);
            addMoreKey("F", 1);
            addMoreKey("R", 1);
            addMoreKey("T", 1);
            addMoreKey("小", 1);
            addMoreKey("先導", 1);
            addMoreKey("幹線", 1);
            addMoreKey("市民", 1);
            addMoreKey("跳蛙", 1);
            addMoreKey("內科", 1);
            addMoreKey("南軟", 1);
            addMoreKey("夜間", 1);
            addMoreKey("其他", 1);
            addMoreKey("返回", 4);

            // The area panel has six columns; "返回" is given 3.
            setAreaKeyboardLayout(6);
            addAreaKey("客運", 1);
            addAreaKey("基隆", 1);
            addAreaKey("台北", 1);
            addAreaKey("新北", 1);
            addAreaKey("桃園", 1);
            addAreaKey("新竹", 1);
            addAreaKey("苗栗", 1);
            addAreaKey("台中", 1);
            addAreaKey("南投", 1);
            addAreaKey("彰化", 1);
            addAreaKey("雲林", 1);
            addAreaKey("嘉義", 1);
            addAreaKey("台南", 1);
            addAreaKey("高雄", 1);
            addAreaKey("屏東", 1);
            addAreaKey("台東", 1);
            addAreaKey("花蓮", 1);
            addAreaKey("宜蘭", 1);
            addAreaKey("澎湖", 1);
            addAreaKey("金門", 1);
            addAreaKey("連江", 1);
            addAreaKey("返回", 3);
        } else {
            setMainKeyboardLayout(3);
            addMainKey("1", 1);
            addMainKey("2", 1);
            addMainKey("3", 1);
            addMainKey("4", 1);
            addMainKey("5", 1);
            addMainKey("6", 1);
            addMainKey("7", 1);
            addMainKey("8", 1);
            addMainKey("9", 1);
            addMainKey("Reset", 1);
            addMainKey("0", 1);
            addMainKey("DEL", 1);
        }
    }
}
