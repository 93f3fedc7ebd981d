/*
 * recordExperiments compares a fetch's experiment ids with the set of ids saved as known, and
 * keeps the unseen ones in memory as the new experiments. Forced buckets gather in an in-memory
 * OverrideConfig, and applyOverride writes them into the stored config. The active list and the
 * tracking params read the stored assignments on each call.
 */
package com.yahoo.android.yconfig.internal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The experiments this user is in: the stored config's buckets, the developer's forced buckets,
 * and which experiments the last fetch brought that were not seen before.
 */
public class ExperimentState {
    private final SharedPreferences prefs;
    private final ConfigStorage storage;
    private OverrideConfig overrideConfig;
    private final List<String> newExperiments = new ArrayList<>();

    public ExperimentState(Context context, ConfigStorage storage) {
        prefs = context.getSharedPreferences("yconfig_experiments", Context.MODE_PRIVATE);
        this.storage = storage;
    }

    /** Notes the experiments of a fetch; those never seen before become the new ones. */
    synchronized void recordExperiments(List<ReportProcessor> experiments) {
        // A copy, since the set from getStringSet must not be changed in place.
        Set<String> known = new HashSet<>(prefs.getStringSet("known", new HashSet<String>()));
        // The new experiments always describe only the latest fetch.
        newExperiments.clear();
        for (ReportProcessor experiment : experiments) {
            // add is false for ids already known or repeated in this fetch, so each id is listed
            // once.
            if (known.add(experiment.getId())) {
                newExperiments.add(experiment.getId());
            }
        }
        prefs.edit().putStringSet("known", known).apply();
    }

    public synchronized List<String> getNewExperiments() {
        return new ArrayList<>(newExperiments);
    }

    /** "id:bucket" of each experiment the user is in. */
    public List<String> getActiveExperiments() {
        List<String> active = new ArrayList<>();
        for (Map.Entry<String, String> assignment : storage.load().getAssignments().entrySet()) {
            // For example, assignment exp1 → B gives "exp1:B".
            active.add(assignment.getKey() + ":" + assignment.getValue());
        }
        return active;
    }

    public Map<String, String> getTrackingParams() {
        Map<String, String> params = new LinkedHashMap<>();
        // For example, "exp1:B,exp2:A"; the value is an empty string when the user is in no
        // experiment.
        params.put("_T", android.text.TextUtils.join(",", getActiveExperiments()));
        return params;
    }

    public synchronized OverrideConfig getOverrideConfig() {
        // null until the first forceBucket.
        return overrideConfig;
    }

    synchronized void forceBucket(String experimentId, String bucket) {
        if (overrideConfig == null) {
            overrideConfig = new OverrideConfig();
            // The marker goes in once, as the first entry.
            overrideConfig.put("__OVERRIDE", true);
        }
        overrideConfig.put(experimentId, bucket);
    }

    /** Puts the forced buckets in place of the stored ones. */
    public void applyOverride(OverrideConfig override) {
        ConfigResult config = storage.load();
        Map<String, String> assignments = new LinkedHashMap<>(config.getAssignments());
        for (Map.Entry<ConfigKey, Object> entry : override.getEntries().entrySet()) {
            String id = entry.getKey().getName();
            // Forced buckets for experiments absent from the stored config are skipped, and so is
            // the marker unless an experiment has that id.
            if (config.getExperiments().containsKey(id)) {
                assignments.put(id, String.valueOf(entry.getValue()));
                // The experiment object is changed in place as well, so the stored experiments
                // carry the forced bucket too.
                config.getExperiments().get(id).setBucket(String.valueOf(entry.getValue()));
            }
        }
        storage.store(config.getFeatures(), config.getExperiments(), assignments, config.getVariants(), true);
    }
}
