/*
 * Shows the user's saved bus trackers as a list of TrackerView rows and lets them add, edit,
 * remove, reorder and open each one through dialog fragments nested in the activity.
 * reloadTrackers is the hub: it stops and unbinds the current views, reads the list again from
 * BusStore, wraps each BusTracker in a TrackerView that shares the activity's Handler, refreshes
 * the adapter, starts the trackers and shows or hides the empty view. onResume and onPause start
 * and stop every tracker so they run only while the screen is in front. Each dialog writes its
 * change to BusStore and then calls reloadTrackers on the host, casting getActivity() to
 * TrackerActivity.
 */
package com.weltevio.bustracker.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.mobeta.android.dslv.DragSortListView;
import com.weltevio.bustracker.AppResources;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.data.AppSettings;
import com.weltevio.bustracker.data.BusStore;
import com.weltevio.bustracker.models.BusInfo;
import com.weltevio.bustracker.models.Stop;
import com.weltevio.bustracker.tracker.BusTracker;
import com.weltevio.bustracker.util.CommonUtils;
import com.weltevio.bustracker.widgets.EmptyView;
import com.weltevio.bustracker.widgets.TrackerView;

import java.util.ArrayList;
import java.util.List;

public class TrackerActivity extends BaseActivity {

    /**
     * Replaced with a new list by every reloadTrackers call rather than edited in place;
     * TrackerAdapter reads rows from it by position, and ActionDialogFragment searches it to find
     * its tracker again after being rebuilt.
     */
    private List<TrackerView> trackers;
    private TrackerAdapter adapter;
    /**
     * A single Handler made in onCreate and passed to every BusTracker through setHandler, so it
     * is shared by all trackers across reloads.
     */
    private Handler handler;
    private EmptyView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The keep-screen-on flag is only ever added here and never cleared, and the setting is
        // read once per creation, so a changed preference applies the next time the activity is
        // created.
        AppSettings settings = new AppSettings(this);
        if (settings.isLockScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        logPageView("Tracker");

        setContentView(AppResources.Layout.activity_tracker);
        setActionBarTitleRes(AppResources.Strings.tracker_title);

        emptyView = (EmptyView) findViewById(AppResources.Ids.empty_view);
        if (emptyView != null) {
            emptyView.setContent(EmptyView.EmptyType.Compass, AppResources.Strings.tracker_emtpy_title, AppResources.Strings.tracker_emtpy_summary);
        }

        // These three must exist before reloadTrackers runs, because it iterates trackers, hands
        // the handler to each tracker and notifies the adapter.
        handler = new Handler();
        trackers = new ArrayList<>();
        adapter = new TrackerAdapter();

        ListView listView = (ListView) findViewById(AppResources.Ids.list_view);
        if (listView != null) {
            listView.setAdapter(adapter);
            // The adapter doubles as the click listener, so a row tap opens the action dialog for
            // that position.
            listView.setOnItemClickListener(adapter);
        }

        reloadTrackers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with onPause: trackers that were stopped when the activity left the screen start
        // again here.
        for (TrackerView tracker : trackers) {
            tracker.getTracker().start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops every tracker while the activity is not in front.
        for (TrackerView tracker : trackers) {
            tracker.getTracker().stop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(AppResources.Menu2.tracker, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both menu items open a dialog under a fixed tag, and super is still called for every
        // item.
        int id = item.getItemId();
        if (id == AppResources.Ids.menu_tracker_add) {
            CommonUtils.showDialog(TrackerEditDialogFragment.newAddInstance(), getSupportFragmentManager(), "fragment_dialog_tracker");
        } else if (id == AppResources.Ids.menu_tracker_reorder) {
            CommonUtils.showDialog(ReorderDialogFragment.newInstance(), getSupportFragmentManager(), "fragment_dialog_reorder");
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads its own copy of the tracker list from a new BusStore, lets the user drag rows into a
     * new order and, on submit, saves the order and reloads the host only if at least one drop
     * happened.
     */
    public static class ReorderDialogFragment extends DialogFragment implements DragSortListView.DropListener {

        private BusStore trackerStore;
        private List<BusTracker> trackerList;

        private DragSortListView listView;
        private LayoutInflater inflater;
        private ReorderAdapter listAdapter;
        /**
         * Set by the first drop and never reset; it is the only thing deciding whether submit
         * writes anything.
         */
        private boolean changed = false;

        public ReorderDialogFragment() {
            // Required empty public constructor
        }

        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A ReorderDialogFragment instance.
         */
        public static ReorderDialogFragment newInstance() {
            ReorderDialogFragment fragment = new ReorderDialogFragment();
            return fragment;
        }

        @SuppressLint("InflateParams")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity activity = getActivity();

            inflater = LayoutInflater.from(activity);
            trackerStore = new BusStore(getActivity());
            // The list shown and reordered here is the one returned by this store instance, which
            // is the same instance whose saveBuses runs on submit.
            trackerList = trackerStore.getBuses();

            listView = (DragSortListView) inflater.inflate(AppResources.Layout.list_reorder, null);
            listAdapter = new ReorderAdapter();
            listView.setDropListener(this);
            listView.setAdapter(listAdapter);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(AppResources.Strings.tracker_dialog_reorder_title)
                    .setView(listView)
                    .setPositiveButton(AppResources.Strings.dialog_submit, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // With no drops, submit just closes; cancel never saves, so reordering
                            // without submitting leaves the stored order as it was.
                            if (changed) {
                                trackerStore.saveBuses();
                                ((TrackerActivity) getActivity()).reloadTrackers();
                            }
                            dialog.dismiss();
                        }
                    }).setNegativeButton(AppResources.Strings.dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            // Create the AlertDialog object and return it
            return builder.create();
        }

        @Override
        public void drop(int from, int to) {
            changed = true;
            // Moves one item: for [A, B, C, D], drop(0, 2) removes A to leave [B, C, D], then
            // inserts it at index 2 to give [B, C, A, D].
            trackerList.add(to, trackerList.remove(from));
            listAdapter.notifyDataSetChanged();
        }

        private class ReorderAdapter extends BaseAdapter {

            @Override
            public int getCount() {
                return trackerList.size();
            }

            @Override
            public Object getItem(int position) {
                return trackerList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @SuppressLint("InflateParams")
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the list passes one and inflates a new row only when
                // none is given.
                if (convertView == null) {
                    convertView = inflater.inflate(AppResources.Layout.listitem_reorder, null);
                }

                BusTracker tracker = trackerList.get(position);

                TextView textView = (TextView) convertView.findViewById(AppResources.Ids.text_title);
                // Each row shows the tracker URL as its title and its route id as the subtitle.
                textView.setText(tracker.getUrl());

                textView = (TextView) convertView.findViewById(AppResources.Ids.text_subtitle);
                textView.setText(tracker.getRouteId());

                return convertView;
            }
        }
    }

    /**
     * Lists the actions for one tracker (edit, remove, show on map, and a fourth shown only when
     * bus info exists) and runs the tapped one, then closes.
     */
    public static class ActionDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

        private BusTracker tracker;
        private ListView listView;
        private LayoutInflater inflater;
        private BaseAdapter adapter;
        private List<ActionItem> actions;

        public ActionDialogFragment() {
            // Required empty public constructor
        }

        public static ActionDialogFragment newInstance(BusTracker tracker) {
            ActionDialogFragment fragment = new ActionDialogFragment();
            // The tracker is held in a field; its URL also goes in the arguments so the tracker
            // can be found again when the fragment is rebuilt.
            fragment.tracker = tracker;
            Bundle args = new Bundle();
            args.putString("busid", tracker.getUrl());
            fragment.setArguments(args);
            return fragment;
        }

        @SuppressLint("InflateParams")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity activity = getActivity();

            // The field is empty when the framework rebuilds the fragment with its no-argument
            // constructor; the URL saved in the arguments is then matched against the host's
            // current trackers, and if several match the last one wins, while no match leaves
            // tracker null.
            if (tracker == null && getArguments() != null) {
                String url = getArguments().getString("busid");
                for (TrackerView view : ((TrackerActivity) activity).trackers) {
                    if (url != null && url.equals(view.getTracker().getUrl())) {
                        tracker = view.getTracker();
                    }
                }
            }

            // Each item carries a fixed action id, and onItemClick switches on that id rather than
            // on the row position, so the optional fourth entry can be appended without shifting
            // the others.
            actions = new ArrayList<>();
            actions.add(new ActionItem(0, AppResources.Strings.tracker_dialog_action_edit, MaterialIcons.md_edit));
            actions.add(new ActionItem(1, AppResources.Strings.tracker_dialog_action_remove, MaterialIcons.md_delete));
            actions.add(new ActionItem(2, AppResources.Strings.tracker_dialog_action_map, MaterialIcons.md_place));

            // The "go to" action is offered only when the tracker already has bus info.
            if (tracker != null && tracker.getBus() != null) {
                actions.add(new ActionItem(3, AppResources.Strings.tracker_dialog_action_goto, MaterialIcons.md_exit_to_app));
            }

            inflater = LayoutInflater.from(activity);

            listView = (ListView) inflater.inflate(AppResources.Layout.list_default, null);
            adapter = new ActionAdapter();
            listView.setOnItemClickListener(this);
            listView.setAdapter(adapter);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(tracker.getUrl())
                    .setView(listView)
                    .setNegativeButton(AppResources.Strings.dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            // Create the AlertDialog object and return it
            return builder.create();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            int actionId = actions.get(position).actionId;
            switch (actionId) {
                case 0:
                    // Editing opens TrackerEditDialogFragment under the same tag the add menu item
                    // uses.
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    CommonUtils.showDialog(TrackerEditDialogFragment.newEditInstance(tracker), fragmentManager, "fragment_dialog_tracker");
                    break;

                case 1:
                    // Removal is keyed by the tracker URL, and the host is reloaded at once so the
                    // removed row disappears.
                    BusStore store = new BusStore(getActivity());
                    store.removeBus(tracker.getUrl());
                    ((TrackerActivity) getActivity()).reloadTrackers();
                    break;

                case 2:
                    // Opens BusActivity with the route id under "alias" and the URL under "busId".
                    Intent intent = new Intent(getActivity(), BusActivity.class);
                    intent.putExtra("alias", tracker.getRouteId());
                    intent.putExtra("busId", tracker.getUrl());
                    startActivity(intent);
                    break;

                case 3:
                    BusInfo bus = tracker.getBus();
                    if (bus != null) {
                        intent = new Intent(getActivity(), RouteActivity.class);
                        // Stop.create receives only the bus's routeId, code and capacity; every
                        // other argument is an empty string or zero.
                        Stop stop = Stop.create("", bus.routeId, "", bus.code, "", bus.capacity, "", 0, 0d, 0d);
                        intent.putExtra("stop", stop);
                        startActivity(intent);
                    }
            }

            // Runs after every action, including the "go to" case when the bus has no info and
            // nothing opens.
            dismiss();
        }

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
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    convertView = inflater.inflate(AppResources.Layout.listitem_action, null);
                }

                ActionItem item = actions.get(position);
                // Each row's icon is tinted with the accent color, sized to 24dp and set as the
                // left drawable of the row text.
                IconDrawable drawable = new IconDrawable(getActivity(), item.icon);
                drawable.color(ContextCompat.getColor(getContext(), AppResources.ColorRes.app_color_accent));
                drawable.sizeDp(24);

                TextView textView = (TextView) convertView.findViewById(AppResources.Ids.text_view);
                textView.setText(item.titleResId);
                textView.setCompoundDrawables(drawable, null, null, null);

                return convertView;
            }
        }

        /**
         * Pairs a fixed action id with its title string resource and icon.
         */
        private class ActionItem {
            public int actionId;
            public int titleResId;
            public Icon icon;

            public ActionItem(int actionId, int titleResId, Icon icon) {
                this.actionId = actionId;
                this.titleResId = titleResId;
                this.icon = icon;
            }
        }
    }

    /**
     * One dialog for both adding and editing a tracker; the "type" argument picks the mode, 0 for
     * add and 1 for edit.
     */
    public static class TrackerEditDialogFragment extends DialogFragment {

        public static TrackerEditDialogFragment newAddInstance() {
            TrackerEditDialogFragment fragment = new TrackerEditDialogFragment();
            Bundle args = new Bundle();

            args.putInt("type", 0);
            fragment.setArguments(args);

            return fragment;
        }

        public static TrackerEditDialogFragment newEditInstance(BusTracker tracker) {
            TrackerEditDialogFragment fragment = new TrackerEditDialogFragment();
            Bundle args = new Bundle();

            args.putInt("type", 1);
            // Edit mode also stores the current route id and URL so the form can be prefilled and
            // the record found again by its old URL.
            args.putString("alias", tracker.getRouteId());
            args.putString("busid", tracker.getUrl());
            fragment.setArguments(args);

            return fragment;
        }

        /**
         * Casts the host to TrackerActivity and rebuilds its tracker list after a save.
         */
        private void refreshActivity() {
            ((TrackerActivity) getActivity()).reloadTrackers();
        }

        @SuppressLint("InflateParams")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(AppResources.Layout.dialog_tracker_content, null);

            final EditText edAlias = (EditText) view.findViewById(AppResources.Ids.edit_alias);
            final EditText edBusId = (EditText) view.findViewById(AppResources.Ids.edit_busid);
            // Typed bus ids are turned into capital letters as the user enters them.
            edBusId.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

            Bundle b = getArguments();
            // A missing type falls back to 0, so the dialog opens in add mode.
            final int type = b.getInt("type", 0);
            final String alias = b.getString("alias");
            final String busId = b.getString("busid");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(type == 0 ? AppResources.Strings.tracker_dialog_add_title : AppResources.Strings.tracker_dialog_edit_title)
                    .setView(view)
                    .setPositiveButton(AppResources.Strings.tracker_dialog_button_save, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            BusStore store = new BusStore(getActivity());
                            // Add mode builds a new BusTracker from the two fields; edit mode
                            // passes the original busId as the key, so the user can change the id
                            // itself as well as the alias.
                            if (type == 0) {
                                BusTracker tracker = new BusTracker(edAlias.getText().toString(), edBusId.getText().toString());
                                store.addBus(tracker);
                            } else {
                                store.updateBus(busId, edAlias.getText().toString(), edBusId.getText().toString());
                            }
                            refreshActivity();
                            dialog.dismiss();
                        }
                    }).setNegativeButton(AppResources.Strings.tracker_dialog_button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            // In edit mode the fields start with the tracker's current values; in add mode they
            // start empty.
            if (type != 0) {
                edAlias.setText(alias);
                edBusId.setText(busId);
            }

            AlertDialog dialog = builder.create();
            // Asks for the soft keyboard to be visible when the dialog opens, so the user can type
            // right away.
            Window window = dialog.getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            return dialog;
        }
    }

    /**
     * Rebuilds every row from BusStore; the activity, the reorder dialog, the action dialog and
     * the edit dialog all call this after a change.
     */
    private void reloadTrackers() {
        // The old trackers are stopped and unbound first, so none keeps running once its view is
        // dropped from the list.
        for (TrackerView tracker : trackers) {
            tracker.getTracker().stop();
            tracker.unbind();
        }

        // A fresh list instead of clearing the old one; the adapter reads the field, so it sees
        // the new list after the notify below.
        trackers = new ArrayList<>();
        BusStore store = new BusStore(this);
        List<BusTracker> busList = store.getBuses();

        for (BusTracker tracker : busList) {
            // Every tracker gets the shared handler before its view is built and before it is
            // started.
            tracker.setHandler(handler);
            TrackerView view = new TrackerView(this, tracker);
            trackers.add(view);
        }

        // Rows are refreshed before the trackers start.
        adapter.notifyDataSetChanged();

        for (TrackerView tracker : trackers) {
            tracker.getTracker().start();
        }

        // The empty view shows only when the store returned no trackers.
        emptyView.setVisibility(trackers.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Serves the prebuilt TrackerView rows to the list and opens the action dialog when a row is
     * tapped.
     */
    private class TrackerAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public int getCount() {
            return trackers.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the tracker at that position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Ignores convertView and returns the TrackerView built for that position in
            // reloadTrackers, so each row keeps its own view object.
            return trackers.get(position);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Hands the tapped row's BusTracker to the action dialog, which also saves its URL so
            // it can find the tracker again after being rebuilt.
            CommonUtils.showDialog(ActionDialogFragment.newInstance(trackers.get(position).getTracker()), getSupportFragmentManager(), "fragment_dialog_action");
        }
    }
}
