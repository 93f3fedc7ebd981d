/*
 * Adds one stop, passed in the arguments under "stop", to a favorites group. onCreateDialog loads
 * the groups from a RouteStore and lists them. Tapping a row adds the stop to that group at once.
 * The submit button instead creates a new group from the typed name, or falls back to the only
 * group. Both paths go through addToGroup, which reads the stop back from the arguments, stores
 * it, shows a toast and delivers a null result. The fields are filled in onCreateDialog and read
 * later by the adapter and the click handlers, so those must run after it.
 */
package com.weltevio.bustracker.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.data.RouteStore;
import com.weltevio.bustracker.data.RouteStore.StopGroup;
import com.weltevio.bustracker.models.Stop;

import java.util.List;

public class AddToGroupDialog extends BaseDialogFragment implements AdapterView.OnItemClickListener {

  private LayoutInflater inflater;
  private RouteStore favorites;
  private List<StopGroup> groups;
  private EditText groupNameEdit;

  /**
   * The stop goes into the arguments bundle so it survives fragment re-creation; onCreateDialog
   * and addToGroup both read it back under the same "stop" key.
   */
  public static AddToGroupDialog newInstance(Stop stop) {
    AddToGroupDialog dialog = new AddToGroupDialog();
    Bundle args = new Bundle();
    args.putParcelable("stop", stop);
    dialog.setArguments(args);
    return dialog;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    FragmentActivity activity = getActivity();
    inflater = LayoutInflater.from(activity);

    favorites = new RouteStore(activity);
    groups = favorites.getGroups();

    // Get the stop
    Stop stop = getArguments().getParcelable("stop");
    // Create the default group if needed
    if(groups.size() == 0) {
      // Adds a group with id 0 to the list so that, with no saved groups, the list still shows one
      // row and the submit fallback below finds exactly one group.
      StopGroup defaultGroup = new StopGroup(0, "預設群組");
      groups.add(defaultGroup);
    }

    // Inflate the content view
    View view = inflater.inflate(R.layout.dialog_favorite_add, null);
    ListView listView = (ListView) view.findViewById(R.id.list_view);
    listView.setAdapter(new GroupAdapter());
    listView.setOnItemClickListener(this);
    // View setup
    groupNameEdit = (EditText) view.findViewById(R.id.edit_group);
    groupNameEdit.setHint("新建群組");
    // Create and return the dialog
    return new AlertDialog.Builder(activity)
      .setTitle(stop == null ? "" : stop.stopName)
      .setView(view)
      .setPositiveButton(R.string.dialog_submit, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // A typed name takes priority over any row in the list, and trim makes an entry of only
          // spaces count as empty.
          String gn = groupNameEdit.getText().toString().trim();
          // Check if the groupNameEdit contains a group name
          if(!gn.equals("")) {
            // Create the group
            StopGroup group = favorites.createGroup(gn);
            addToGroup(group);
          }
          // Only add if there is only one group
          else if(groups.size() == 1) {
            // Get the first group and add the stop
            StopGroup group = groups.get(0);
            addToGroup(group);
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

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long index) {
    // position indexes groups directly because the adapter shows this same list in the same order.
    StopGroup group = groups.get(position);
    addToGroup(group);
    getDialog().dismiss();
  }

  /**
   * Both add paths end here, so the store write, the toast and the null result happen once per add
   * whichever way the user chose.
   */
  private void addToGroup(StopGroup group) {
    Stop stop = getArguments().getParcelable("stop");
    favorites.addStop(group, stop);
    showToast(R.string.favorites_toast_added, 3000);
    deliverResult(null);
  }

  /**
   * Adapter over the groups field. Item ids are positions, and each row shows only the group name
   * in the text_view of listitem_default, reusing convertView when the list offers one.
   */
  private class GroupAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return groups.size();
    }

    @Override
    public Object getItem(int position) {
      return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null)
        convertView = inflater.inflate(R.layout.listitem_default, null);

      StopGroup group = groups.get(position);

      TextView labelView = (TextView) convertView.findViewById(R.id.text_view);
      labelView.setText(group.name);

      return convertView;
    }

  }

}
