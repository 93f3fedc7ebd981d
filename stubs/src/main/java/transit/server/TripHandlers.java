/*
 * Part of the bus server stand-in (see TransitServer): the trip-bus lines by region,
 * files.transit.example/bustracker/data/taiwantrip_{zh|en}.xml, zlib-compressed XML as
 * RegionParser reads it: <region id nm> holding <line id nm desc ct rk ticket time web>. The lines
 * are routes of BusData listed in trip/trips.json; a line's name, its length in metres (desc,
 * along its first path) and its info page (web) follow from the route.
 */
package transit.server;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TripHandlers {
    private TripHandlers() {
    }

    public static void register(TransitServer server, BusData data) {
        JSONObject trips = TransitServer.json("/trip/trips.json");
        server.on("files.transit.example/bustracker/data/taiwantrip_", request -> {
            String file = request.segments()[2];
            return file.matches("taiwantrip_(zh|en)\\.xml") ? TransitServer.Response.deflated(
                    "text/xml; charset=utf-8", regions(data, trips, file.contains("_zh"))) : null;
        });
    }

    static String regions(BusData data, JSONObject trips, boolean zh) throws JSONException {
        StringBuilder xml = new StringBuilder("<regions>");
        JSONArray regions = trips.getJSONArray("regions");
        for (int i = 0; i < regions.length(); i++) {
            JSONObject region = regions.getJSONObject(i);
            xml.append(String.format("<region id=\"%s\" nm=\"%s\">", region.getString("id"),
                    TrainHandlers.escape(region.getString(zh ? "zh" : "en"))));
            JSONArray lines = region.getJSONArray("lines");
            for (int j = 0; j < lines.length(); j++) {
                JSONObject line = lines.getJSONObject(j);
                BusData.Route route = data.route(line.getInt("route"));
                BusData.Path path = route.paths.get(0);
                double metres = 0;
                for (int k = 1; k < path.stops.size(); k++) {
                    BusData.Stop a = path.stops.get(k - 1);
                    BusData.Stop b = path.stops.get(k);
                    metres += BusData.distance(a.lat, a.lon, b.lat, b.lon);
                }
                JSONArray cities = line.getJSONArray(zh ? "cities" : "cities_en");
                StringBuilder ct = new StringBuilder();
                for (int k = 0; k < cities.length(); k++) {
                    ct.append(k > 0 ? "," : "").append(cities.getString(k));
                }
                xml.append(String.format(Locale.US, "<line id=\"%d\" nm=\"%s\" desc=\"%d\" ct=\"%s\" rk=\"%d\""
                                + " ticket=\"%s\" time=\"%s\" web=\"%s\"/>",
                        route.key, TrainHandlers.escape(zh ? route.name + " " + route.description : line.getString("en")),
                        Math.round(metres), TrainHandlers.escape(ct.toString()), route.key,
                        line.getString("ticket"), line.getString("time"),
                        "https://files.transit.example/bustracker/info/" + route.key + ".html"));
            }
            xml.append("</region>");
        }
        return xml.append("</regions>").toString();
    }
}
