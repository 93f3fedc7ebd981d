/*
 * parseResult reads features as raw values and assignments as strings. For each experiment it
 * reads the bucket list, this user's bucket and the values per bucket. Forced buckets overlay the
 * server's assignments before the experiments are built, so the experiments pick up the forced
 * bucket. parseReports keeps only the experiments.
 */
package com.yahoo.android.yconfig.internal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import format.ConfigFormat;

/** Reads a config body (ConfigFormat) into experiments and a ConfigResult; overrides replace buckets. */
public class ConfigParser {
    public List<ReportProcessor> parseReports(ConfigFormat format, String body, OverrideConfig overrides) throws JSONException {
        return new ArrayList<>(parseResult(format, body, overrides).getExperiments().values());
    }

    public ConfigResult parseResult(ConfigFormat format, String body, OverrideConfig overrides) throws JSONException {
        JSONObject json = format.parse(body);
        Map<String, Object> features = toMap(json.optJSONObject(ConfigFormat.FEATURES));
        Map<String, String> assignments = new LinkedHashMap<>();
        for (Map.Entry<String, Object> assignment : toMap(json.optJSONObject(ConfigFormat.ASSIGNMENTS)).entrySet()) {
            // String.valueOf turns a numeric bucket 2 into "2".
            assignments.put(assignment.getKey(), String.valueOf(assignment.getValue()));
        }
        if (overrides != null) {
            for (Map.Entry<ConfigKey, Object> entry : overrides.getEntries().entrySet()) {
                // Names starting with "__", such as the "__OVERRIDE" marker, are flags and never
                // become assignments.
                if (!entry.getKey().getName().startsWith("__")) {
                    // A forced bucket replaces the server's bucket for the same id.
                    assignments.put(entry.getKey().getName(), String.valueOf(entry.getValue()));
                }
            }
        }
        Map<String, ReportProcessor> experiments = new LinkedHashMap<>();
        Map<String, Map<String, Object>> variants = new LinkedHashMap<>();
        JSONObject experimentsJson = json.optJSONObject(ConfigFormat.EXPERIMENTS);
        if (experimentsJson != null) {
            for (Iterator<String> ids = experimentsJson.keys(); ids.hasNext(); ) {
                String id = ids.next();
                // An experiment, or a variant below, that is not a JSON object throws
                // JSONException and fails the whole parse.
                JSONObject experiment = experimentsJson.getJSONObject(id);
                List<String> buckets = new ArrayList<>();
                JSONArray bucketsJson = experiment.optJSONArray(ConfigFormat.BUCKETS);
                // A missing buckets array leaves the list empty.
                for (int i = 0; bucketsJson != null && i < bucketsJson.length(); i++) {
                    buckets.add(bucketsJson.getString(i));
                }
                // The bucket is null when neither the server nor an override assigned one.
                experiments.put(id, new ReportProcessor(id, buckets, assignments.get(id)));
                JSONObject variantsJson = experiment.optJSONObject(ConfigFormat.VARIANTS);
                if (variantsJson != null) {
                    Map<String, Object> byBucket = new LinkedHashMap<>();
                    for (Iterator<String> names = variantsJson.keys(); names.hasNext(); ) {
                        String bucket = names.next();
                        byBucket.put(bucket, toMap(variantsJson.getJSONObject(bucket)));
                    }
                    variants.put(id, byBucket);
                }
            }
        }
        return new ConfigResult(features, experiments, assignments, variants);
    }

    private static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new LinkedHashMap<>();
        // A missing section gives an empty map.
        if (json != null) {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Values stay as org.json gives them; nested objects and arrays are not converted.
                map.put(key, json.get(key));
            }
        }
        return map;
    }
}
