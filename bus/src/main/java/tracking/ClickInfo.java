/*
 * Holds one click's element, position and section, and writes them into a new JSON object under
 * the short keys slk, _p and sec on every call.
 */
package tracking;

import org.json.JSONException;
import org.json.JSONObject;

/** A click: the element clicked, its position in its section, and the section. */
public class ClickInfo {
    private final String element;
    private final int position;
    private final String section;

    public ClickInfo(String element, int position, String section) {
        this.element = element;
        this.position = position;
        this.section = section;
    }

    public JSONObject toJSONObject() throws JSONException {
        return new JSONObject().put("slk", element).put("_p", position).put("sec", section);
    }
}
