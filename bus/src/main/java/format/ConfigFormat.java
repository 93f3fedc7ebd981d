/*
 * Keeps the config JSON's key names in one place for the parser here and for YI13NApi's
 * serializer.
 */
package format;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The config server's JSON: {"changeIndex", "features": {name: value}, "experiments": {id:
 * {"buckets": [...], "variants": {bucket: {name: value}}}}, "assignments": {id: bucket}}.
 */
public class ConfigFormat {
    public static final String FEATURES = "features";
    public static final String EXPERIMENTS = "experiments";
    public static final String ASSIGNMENTS = "assignments";
    public static final String BUCKETS = "buckets";
    public static final String VARIANTS = "variants";

    /**
     * Only checks that the body is a JSON object; a malformed body throws JSONException, and no
     * key is validated.
     */
    public JSONObject parse(String body) throws JSONException {
        return new JSONObject(body);
    }
}
