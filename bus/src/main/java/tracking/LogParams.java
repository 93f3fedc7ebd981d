/*
 * Collects event parameters in a JSONObject. addPair and remove change it until finish; after
 * that, both silently do nothing, while reads still work. Readers get copies, a Map or a reparsed
 * JSONObject, and never the live object.
 */
package tracking;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** An event's parameters, name to value, in the order added; finish() closes them to changes. */
public class LogParams {
    private final JSONObject params = new JSONObject();
    private boolean finished;

    public LogParams addPair(String key, Object value) {
        // A null key, or a value the JSONObject refuses, is dropped without error.
        if (!finished && key != null) {
            try {
                params.put(key, value);
            } catch (JSONException ignored) {
            }
        }
        return this;
    }

    public String get(String key) {
        // optString renders any stored value as text; an absent key gives null.
        return params.has(key) ? params.optString(key) : null;
    }

    public void remove(String key) {
        if (!finished) {
            params.remove(key);
        }
    }

    public void finish() {
        finished = true;
    }

    public Map<String, Object> getMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, params.opt(key));
        }
        return map;
    }

    public JSONObject toJSONObject() {
        try {
            // Serialising and parsing back gives a separate object; if that fails, an empty one is
            // returned.
            return new JSONObject(params.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    @Override
    public String toString() {
        return params.toString();
    }
}
