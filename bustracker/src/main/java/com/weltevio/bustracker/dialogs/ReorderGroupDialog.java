/*
 * Lets the user drag the stops of one favorites group into a new order and saves it on submit.
 * onCreateDialog loads the group from a RouteStore, keeps its stop list and looks up each distinct
 * route once. That lets each row show the route destination above the stop name. DragSortListView
 * calls drop after each finished drag, which moves the entry in the shared list, marks the order
 * as changed and refreshes the adapter. Submit calls save and delivers "refresh" only if at least
 * one drop happened; cancel does not call save.
 */
package com.weltevio.bustracker.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.weltevio.bustracker.R;
import com.weltevio.bustracker.data.BusDatabase;
import com.weltevio.bustracker.data.RouteStore;
import com.weltevio.bustracker.data.RouteStore.StopEntry;
import com.weltevio.bustracker.data.RouteStore.StopGroup;
import com.weltevio.bustracker.models.Route;

import java.util.HashMap;
import java.util.List;

public class ReorderGroupDialog extends BaseDialogFragment implements DragSortListView.DropListener {

  private LayoutInflater inflater;
  private RouteStore favorites;
  private List<StopEntry> stops;
  private HashMap<Integer, Route> routesById;
  private ReorderAdapter adapter;
  /**
   * Set by drop and never cleared; it decides both the save and the result in the submit handler.
   */
  private boolean orderChanged = false;

  public static ReorderGroupDialog newInstance(StopGroup group) {
    ReorderGroupDialog dialog = new ReorderGroupDialog();
    Bundle args = new Bundle();
    args.putInt("groupId", group.id);
    dialog.setArguments(args);
    return dialog;
  }

  @SuppressLint("InflateParams")
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    FragmentActivity activity = getActivity();
    inflater = LayoutInflater.from(activity);
    // Read the group id from bundle
    int groupId = getArguments().getInt("groupId");
    favorites = new RouteStore(activity);
    StopGroup group = favorites.getGroup(groupId);
    // This aliases group.stops, so drop() reorders the group held by this RouteStore and save()
    // persists it.
    stops = group.stops;
    // Must be built before the adapter draws, since getView reads routesById for every row.
    routesById = loadRoutes(stops);
    // Inflate the content view
    DragSortListView listView = (DragSortListView) inflater.inflate(
        R.layout.list_reorder, null);
    adapter = new ReorderAdapter();
    listView.setDropListener(this);
    listView.setAdapter(adapter);
    // Return the dialog
    return new AlertDialog.Builder(activity)
      .setTitle(group.name)
      .setView(listView)
      .setPositiveButton(R.string.dialog_submit, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if(orderChanged) {
            favorites.save();
            deliverResult(orderChanged ? "refresh" : null);
          }
          dialog.dismiss();
        }
      })
      .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.cancel();
        }
      })
      .create();
  }

  /**
   * Queries each route id at most once, even when several stops share it, and closes the database
   * in finally so a failing query still releases it. For stops on routes 5, 5 and 8 this makes two
   * queries and a map with keys 5 and 8.
   */
  private HashMap<Integer, Route> loadRoutes(List<StopEntry> stops) {
    BusDatabase db = BusDatabase.getInstance();
    SQLiteDatabase bus = db.openDatabase(getActivity());

    HashMap<Integer, Route> map = new HashMap<Integer, Route>();
    try {
      for (StopEntry stop : stops) {
        if (!map.containsKey(stop.routeId)) {
          Route route = db.queryRoute(bus, stop.routeId);
          map.put(stop.routeId, route);
        }
      }
    }
    finally {
      bus.close();
    }

    return map;
  }

  // ******************** DropListener ********************* //

  @Override
  public void drop(int src, int target) {
    orderChanged = true;
    stops.add(target, stops.remove(src));
    // Without this call the list would keep drawing the old order.
    adapter.notifyDataSetChanged();
  }

  // ****************** ReorderAdapter ****************** //

  private class ReorderAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return stops.size();
    }

    @Override
    public Object getItem(int position) {
      return stops.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null)
        convertView = inflater.inflate(R.layout.listitem_reorder, null);

      StopEntry stop = stops.get(position);
      // routesById has a key for every route id in stops, because loadRoutes walked this same
      // list.
      Route route = routesById.get(stop.routeId);

      TextView titleView = (TextView) convertView.findViewById(R.id.text_title);
      titleView.setText(route.destination);

      TextView subtitleView = (TextView) convertView
          .findViewById(R.id.text_subtitle);
      subtitleView.setText(stop.stopName);
      return convertView;
    }
  }

}
