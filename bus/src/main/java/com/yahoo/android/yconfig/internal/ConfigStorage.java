/*
 * store turns the four maps into one JSON string through YI13NApi and saves it under "config" with
 * an overridden flag. load parses that string back with ConfigParser and no overrides. Both
 * methods are synchronized on the storage.
 */
package com.yahoo.android.yconfig.internal;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import format.ConfigFormat;
import i13n.YI13NApi;

/** The config in force, kept in the app's preferences as the server's JSON. */
public class ConfigStorage {
    private final SharedPreferences prefs;
    private final ConfigFormat format;

    public ConfigStorage(Context context, ConfigFormat format) {
        prefs = context.getSharedPreferences("yconfig_store", Context.MODE_PRIVATE);
        this.format = format;
    }

    public synchronized void store(Map<String, Object> features, Map<String, ReportProcessor> experiments,
                                   Map<String, String> assignments, Map<String, Map<String, Object>> variants, boolean overridden) {
        String json = new YI13NApi().serialize(new ConfigResult(features, experiments, assignments, variants));
        // apply updates the in-memory preferences at once and writes to disk later, so the next
        // load already sees the new config.
        prefs.edit().putString("config", json).putBoolean("overridden", overridden).apply();
    }

    public synchronized ConfigResult load() {
        try {
            return new ConfigParser().parseResult(format, prefs.getString("config", "{}"), null);
        } catch (JSONException e) {
            // Stored text that does not parse gives an empty result rather than an exception.
            return new ConfigResult(new LinkedHashMap<String, Object>(), new LinkedHashMap<String, ReportProcessor>(),
                    new LinkedHashMap<String, String>(), Collections.<String, Map<String, Object>>emptyMap());
        }
    }
}
