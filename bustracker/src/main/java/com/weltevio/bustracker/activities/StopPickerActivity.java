/*
 * An activity that lets the user choose a stop from history or search and returns it as a result
 * with lon, lat and stopName extras. The initial list turns history names into placeholder stops
 * with 9999 coordinates. Search results from StopDatabase replace the shown list through
 * UiRefreshTask on the UI thread. Tapping a placeholder resolves it through queryStops: zero or
 * one match finishes at once, while several matches are shown and each gets a StopLookupTask. The
 * chosen name is added to history before the activity finishes.
 */
package com.weltevio.bustracker.activities;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.weltevio.bustracker.LayoutIds;
import com.weltevio.bustracker.StringIds;
import com.weltevio.bustracker.ViewIds;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.data.StopDatabase;
import com.weltevio.bustracker.data.StopHistory;
import com.weltevio.bustracker.data.StopMapper;
import com.weltevio.bustracker.data.ThemeHelper;
import com.weltevio.bustracker.models.Stop;
import com.weltevio.bustracker.widgets.EnhancedEditText;
import com.weltevio.bustracker.widgets.StopSearchListener;

import java.util.ArrayList;
import java.util.List;

public class StopPickerActivity extends BaseActivity implements AdapterView.OnItemClickListener, StopSearchListener
{
    EnhancedEditText searchField;
    StopAdapter adapter;
    /**
     * allStops holds the history placeholders; onItemClick indexes visibleStops by position, and
     * when a stopName extra is given it stays null after onCreate until something assigns it.
     */
    List<Stop> allStops;
    List<Stop> visibleStops;
    StopHistory stopHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The purpose extra fills the format placeholder in the title string.
        String purpose = getIntent().getStringExtra("purpose");
        String title = String.format(
                getResources().getString(StringIds.stoppicker_title),
                purpose);
        setContentView(LayoutIds.activity_stoppicker);
        setActionBarTitle(title);

        // Theme
        ThemeHelper theme = new ThemeHelper(this);
        findViewById(ViewIds.id_top).setBackgroundColor(theme.getHeaderColor());

        // Fill data
        stopHistory = new StopHistory(this);
        allStops = toStopModels(stopHistory.getStopNames());
        visibleStops = null;
        adapter = new StopAdapter(this);

        ListView listView = (ListView) findViewById(ViewIds.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Search field
        searchField = (EnhancedEditText) findViewById(ViewIds.edit_stop);
        searchField.setListener(this);
        // A given stop name pre-fills the search field; without one the full history list is
        // shown.
        String stopName = getIntent().getStringExtra("stopName");
        if (stopName != null) {
            searchField.setText(stopName);
        }
        else {
            visibleStops = allStops;
        }

        findViewById(ViewIds.layout_reset).setOnClickListener(new ResetClickListener(this));
    }

    /**
     * Does nothing before onCreate creates the adapter. A search with no hits falls back to the
     * full history rather than an empty list. The database closes in finally even when the search
     * throws.
     */
    @Override
    public void filterStops(String query)
    {
        if (adapter == null) {
            return;
        }

        StopDatabase db = StopDatabase.getInstance();
        SQLiteDatabase sqliteDb = db.openDatabase(this);
        List<Stop> stops;

        try {
            List<String> names = db.searchStopNames(sqliteDb, query);
            if (names.size() == 0) {
                stops = allStops;
            }
            else {
                stops = toStopModels(names);
            }
        }
        finally {
            sqliteDb.close();
        }

        // The found stops replace the shown ones with the list refresh, on the UI thread, so
        // filterStops can be called from any thread.
        runOnUiThread(new UiRefreshTask(this, stops));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        StopDatabase db = StopDatabase.getInstance();
        SQLiteDatabase sqliteDb = db.openDatabase(this);

        try {
            Stop stop = visibleStops.get(position);
            String stopNum = stop.name;

            // Coordinates below these bounds are real; 9999 marks an unresolved stop
            if (stop.longitude < 180 && stop.latitude < 90) {
                finishWithStop(stop);
            }
            else {
                // Zero matches finishes with a placeholder carrying the tapped name and 9999
                // coordinates, one match finishes with that stop, and two or more replace the list
                // for a second choice.
                List<Stop> stops = StopMapper.toStops(db.queryStops(sqliteDb, stopNum));
                if (stops.size() == 0) {
                    Stop s = Stop.create(null, 0, null, 0, null, 0, null, 0, 0, 0);
                    s.name = stopNum;
                    s.longitude = 9999;
                    s.latitude = 9999;
                    finishWithStop(s);
                }
                else if (stops.size() == 1) {
                    finishWithStop(stops.get(0));
                }
                else {
                    visibleStops = stops;
                    adapter.notifyDataSetChanged();
                    searchField.setMuteText(stopNum);

                    // One StopLookupTask is started for each matching stop.
                    for (Stop s : stops) {
                        StopLookupTask task = new StopLookupTask(this, s);
                        task.execute();
                    }
                }
            }
        }
        finally {
            sqliteDb.close();
        }
    }

    /**
     * Each name becomes a Stop with only its name set and 9999 coordinates, which sends it down
     * onItemClick's lookup path; empty input gives an empty list.
     */
    private List<Stop> toStopModels(List<String> stopNumbers)
    {
        List<Stop> stops = new ArrayList<Stop>();

        for (String num : stopNumbers) {
            Stop stop = Stop.create(null, 0, null, 0, null, 0, null, 0, 0, 0);
            stop.name = num;
            stop.longitude = 9999;
            stop.latitude = 9999;
            stops.add(stop);
        }

        return stops;
    }

    /**
     * Coordinates can be 9999 when the stop was never resolved; the name goes into history before
     * RESULT_OK is set and the activity finishes.
     */
    private void finishWithStop(Stop stop)
    {
        Intent intent = new Intent();
        intent.putExtra("lon", stop.longitude);
        intent.putExtra("lat", stop.latitude);
        intent.putExtra("stopName", stop.name);

        stopHistory.addStopName(stop.name);

        setResult(RESULT_OK, intent);
        finish();
    }
}
