/*
 * Stores the history as one JSON array string under a single preferences key. getStopNames parses
 * the string into a new list. addStopName reads the list, moves or inserts the name at the front
 * and writes the whole array back.
 */
package com.weltevio.bustracker.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The stop names the user picked, most recent first, kept in the private "stophistory"
 * preferences. A name picked again moves to the front instead of appearing twice.
 */
public class StopHistory {
    private static final String KEY_STOP_NAMES = "stop_names";

    private SharedPreferences prefs;

    public StopHistory(Context context) {
        prefs = context.getSharedPreferences("stophistory", Context.MODE_PRIVATE);
    }

    /**
     * Returns a new list, so callers may change it freely. Unreadable data gives an empty list.
     */
    public List<String> getStopNames() {
        List<String> names = new ArrayList<String>();
        try {
            // "[]" is the default, so a history that was never saved reads as an empty list.
            JSONArray array = new JSONArray(prefs.getString(KEY_STOP_NAMES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                names.add(array.getString(i));
            }
        } catch (JSONException e) {
        }
        return names;
    }

    /**
     * A null or empty name is not recorded.
     */
    public void addStopName(String name) {
        if (name == null || name.length() == 0)
            return;

        List<String> names = getStopNames();
        // remove takes out the first equal entry. For example, adding "B" to ["A","B","C"] gives
        // ["B","A","C"].
        names.remove(name);
        names.add(0, name);

        JSONArray array = new JSONArray();
        for (String n : names) {
            array.put(n);
        }
        // apply writes in the background. A getStopNames call right after already sees the new
        // value through the same preferences object.
        prefs.edit().putString(KEY_STOP_NAMES, array.toString()).apply();
    }
}
