/*
 * Rebuilds the config JSON from a ConfigResult under ConfigFormat's key names. Features and
 * assignments are copied as objects, and each experiment gets its buckets and, when present, its
 * variants. Any JSONException is rethrown unchecked, so callers see no checked exception.
 */
package i13n;

import com.yahoo.android.yconfig.internal.ConfigResult;
import com.yahoo.android.yconfig.internal.ReportProcessor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import format.ConfigFormat;

/** Writes a config back in the config server's JSON (ConfigFormat), as it is saved. */
public class YI13NApi {
    public String serialize(ConfigResult result) {
        try {
            JSONObject experiments = new JSONObject();
            for (ReportProcessor experiment : result.getExperiments().values()) {
                // Variants are looked up by experiment id; an experiment without any is written
                // with its buckets only.
                Map<String, Object> variants = (Map) result.getVariants().get(experiment.getId());
                JSONObject json = new JSONObject().put(ConfigFormat.BUCKETS, new JSONArray(experiment.getBuckets()));
                if (variants != null) {
                    JSONObject variantsJson = new JSONObject();
                    for (Map.Entry<String, Object> variant : variants.entrySet()) {
                        // Each variant value is cast to a map of names to values, so a value of
                        // another type fails at run time with ClassCastException.
                        variantsJson.put(variant.getKey(), new JSONObject((Map) variant.getValue()));
                    }
                    json.put(ConfigFormat.VARIANTS, variantsJson);
                }
                experiments.put(experiment.getId(), json);
            }
            // Only experiments in getExperiments() are written, even if others have variants;
            // features and assignments are copied whole.
            return new JSONObject().put(ConfigFormat.FEATURES, new JSONObject(result.getFeatures()))
                    .put(ConfigFormat.EXPERIMENTS, experiments)
                    .put(ConfigFormat.ASSIGNMENTS, new JSONObject(result.getAssignments())).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
