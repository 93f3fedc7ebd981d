/*
 * Part of the bus app's server stand-in (see BusAppServer): the place answers of api.bus.example,
 * JSON computed from BusData and the point asked, with NearbyHandlers' and GoogleHandlers' code:
 * - nearby?lat=&lon=: {"locations": [...]}, one location per stop name within NearbyHandlers.RADIUS,
 *   {"name", "lat", "lon", "stops": [{"routeKey", "routeName", "pathId", "pathName", "stopId",
 *   "stopName", "lat", "lon"}]} at the mean position of its stops there;
 * - passby?name=&lat=&lon=: the same for the stops of that name only (none for an unknown name);
 * - directions?origin=&destination=&departure_time=&language=: the bus plans of
 *   GoogleHandlers.directions, in the Google directions JSON (origin and destination "lat,lng");
 * - autocomplete?q=&ll=: the bus stops whose names hold q, nearest to ll first, as the suggestion
 *   service's {"q", "r": [{"k": name, "d": "p:ll=LAT,LNG&addr=ADDRESS"}]};
 * - places?lat=&lon=: the places near the point, one per stop name as for nearby, {"places":
 *   [{"id", "name", "lat", "lng", "address"}]}.
 */
package transit.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BusAppPlaceHandlers {
    static final String HOST = "api.bus.example/";

    private BusAppPlaceHandlers() {
    }

    public static void register(TransitServer server, BusData data) {
        server.on(HOST + "nearby", request -> GoogleHandlers.json(locations(
                NearbyHandlers.near(data, number(request, "lon"), number(request, "lat")), null)));
        server.on(HOST + "passby", request -> GoogleHandlers.json(locations(
                NearbyHandlers.near(data, number(request, "lon"), number(request, "lat")), request.params.get("name"))));
        server.on(HOST + "directions", request -> {
            String departure = request.params.get("departure_time");
            return GoogleHandlers.json(GoogleHandlers.directions(data, request.params.get("origin"),
                    request.params.get("destination"), "bus", false, true,
                    departure == null ? System.currentTimeMillis() / 1000 : Long.parseLong(departure),
                    GoogleHandlers.zh(request.params.get("language"))));
        });
        server.on(HOST + "autocomplete", request -> GoogleHandlers.json(
                autocomplete(data, request.params.get("q"), request.params.get("ll"))));
        server.on(HOST + "places", request -> GoogleHandlers.json(
                places(NearbyHandlers.near(data, number(request, "lon"), number(request, "lat")))));
    }

    private static double number(TransitServer.Request request, String name) {
        return Double.parseDouble(request.params.get(name));
    }

    /** The groups as locations; with [only] set, just the group of that name. */
    static JSONObject locations(Map<String, List<NearbyHandlers.Near>> groups, String only) throws JSONException {
        JSONArray locations = new JSONArray();
        for (Map.Entry<String, List<NearbyHandlers.Near>> group : groups.entrySet()) {
            if (only != null && !only.equals(group.getKey())) {
                continue;
            }
            double[] mean = NearbyHandlers.mean(group.getValue());
            JSONArray stops = new JSONArray();
            for (NearbyHandlers.Near near : group.getValue()) {
                stops.put(new JSONObject().put("routeKey", near.route.key).put("routeName", near.route.name)
                        .put("pathId", near.path.id).put("pathName", near.path.name).put("stopId", near.stop.id)
                        .put("stopName", near.stop.name).put("lat", near.stop.lat).put("lon", near.stop.lon));
            }
            locations.put(new JSONObject().put("name", group.getKey()).put("lat", mean[0]).put("lon", mean[1])
                    .put("stops", stops));
        }
        return new JSONObject().put("locations", locations);
    }

    static JSONObject places(Map<String, List<NearbyHandlers.Near>> groups) throws JSONException {
        JSONArray places = new JSONArray();
        for (Map.Entry<String, List<NearbyHandlers.Near>> group : groups.entrySet()) {
            double[] mean = NearbyHandlers.mean(group.getValue());
            places.put(new JSONObject().put("id", "stop-" + group.getValue().get(0).stop.id)
                    .put("name", group.getKey()).put("lat", mean[0]).put("lng", mean[1]).put("address", group.getKey()));
        }
        return new JSONObject().put("places", places);
    }

    static JSONObject autocomplete(BusData data, String query, String near) throws JSONException {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<BusData.Stop> found = new ArrayList<>();
        for (BusData.Stop stop : GoogleHandlers.stops(data).values()) {
            if (!q.isEmpty() && stop.name.toLowerCase(Locale.ROOT).contains(q)) {
                found.add(stop);
            }
        }
        if (near != null) {
            double[] bias = GoogleHandlers.point(near);
            found.sort((a, b) -> Double.compare(BusData.distance(bias[0], bias[1], a.lat, a.lon),
                    BusData.distance(bias[0], bias[1], b.lat, b.lon)));
        }
        JSONArray result = new JSONArray();
        for (BusData.Stop stop : found) {
            result.put(new JSONObject().put("k", stop.name).put("d",
                    String.format(Locale.US, "p:ll=%.6f,%.6f&addr=%s", stop.lat, stop.lon, stop.name)));
        }
        return new JSONObject().put("q", query == null ? "" : query).put("r", result);
    }
}
