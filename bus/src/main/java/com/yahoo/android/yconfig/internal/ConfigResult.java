/*
 * Keeps the four maps it is given without copying them, and the getters hand out those same maps.
 * Changes made through them, such as a bucket set on an experiment, show in this result.
 */
package com.yahoo.android.yconfig.internal;

import java.util.Map;

/** A fetched config: feature values, experiments, this user's buckets and each bucket's values. */
public class ConfigResult {
    private final Map<String, Object> features;
    private final Map<String, ReportProcessor> experiments;
    private final Map<String, String> assignments;
    private final Map<String, Map<String, Object>> variants;

    public ConfigResult(Map<String, Object> features, Map<String, ReportProcessor> experiments,
                        Map<String, String> assignments, Map<String, Map<String, Object>> variants) {
        this.features = features;
        this.experiments = experiments;
        this.assignments = assignments;
        this.variants = variants;
    }

    public Map<String, Object> getFeatures() {
        return features;
    }

    public Map<String, ReportProcessor> getExperiments() {
        return experiments;
    }

    public Map<String, String> getAssignments() {
        return assignments;
    }

    public Map<String, Map<String, Object>> getVariants() {
        return variants;
    }

    public boolean isEmpty() {
        // Assignments and variants are ignored: a result with only assignments still counts as
        // empty.
        return features.isEmpty() && experiments.isEmpty();
    }
}
