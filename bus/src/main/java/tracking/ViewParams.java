/*
 * Collects each link's parameters as a JSON object in one array, in the order the links were
 * added, and returns that same array.
 */
package tracking;

import org.json.JSONArray;

/** The links shown in a view (link views): each one's parameters. */
public class ViewParams {
    private final JSONArray links = new JSONArray();

    public ViewParams addLink(LogParams link) {
        links.put(link.toJSONObject());
        return this;
    }

    public JSONArray toJson() {
        return links;
    }
}
