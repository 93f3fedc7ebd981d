/*
 * Pairs a telemetry type with a JSON string. On each call, toJson parses the string under data,
 * beside the type's name, and throws JSONException if the string is not a JSON object.
 */
package tracking;

import org.json.JSONException;
import org.json.JSONObject;

import X9.YI13NApi;

/** A telemetry record: its type and its JSON data. */
public class TelemetryData {
    private final YI13NApi.TelemetryType type;
    private final String json;

    public TelemetryData(YI13NApi.TelemetryType type, String json) {
        this.type = type;
        this.json = json;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("type", type.toString()).put("data", new JSONObject(json));
    }
}
