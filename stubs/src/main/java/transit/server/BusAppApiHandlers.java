/*
 * Part of the bus app's server stand-in (see BusAppServer): the app's API server, api.bus.example,
 * answering from BusData's routes and timetable:
 * - estimates?route={key}: the estimates of every stop of the route, path by path in stop order;
 * - estimates?stops={key}:{stopId},...: the estimates of those stops of those routes.
 * Both answer {"time": epoch ms, "estimates": [{"routeKey", "pathId", "stopId", "seconds" (-1 on a
 * timetable-only route), "time" ("H:mm" on such a route, else ""), "buses": [{"id", "lowFloor"}]}]},
 * each stop's estimate made as bustracker's estimates are (EstimateHandlers.Estimate).
 */
package transit.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BusAppApiHandlers {
    private BusAppApiHandlers() {
    }

    public static void register(TransitServer server, BusData data) {
        server.on("api.bus.example/estimates", request -> {
            long now = System.currentTimeMillis();
            JSONArray estimates = new JSONArray();
            String routeKey = request.params.get("route");
            String stops = request.params.get("stops");
            if (routeKey != null) {
                BusData.Route route = data.route(Integer.parseInt(routeKey));
                if (route == null) {
                    return null;
                }
                for (BusData.Path path : route.paths) {
                    for (BusData.Stop stop : path.stops) {
                        estimates.put(estimate(route, path, stop, now / 1000));
                    }
                }
            } else if (stops != null) {
                for (String pair : stops.split(",")) {
                    String[] keys = pair.split(":");
                    BusData.Route route = data.route(Integer.parseInt(keys[0]));
                    int stopId = Integer.parseInt(keys[1]);
                    for (BusData.Path path : route == null ? new java.util.ArrayList<BusData.Path>() : route.paths) {
                        for (BusData.Stop stop : path.stops) {
                            if (stop.id == stopId) {
                                estimates.put(estimate(route, path, stop, now / 1000));
                            }
                        }
                    }
                }
            } else {
                return TransitServer.Response.error(400, "route or stops wanted");
            }
            return json(new JSONObject().put("time", now).put("estimates", estimates));
        });
    }

    static TransitServer.Response json(JSONObject json) {
        return TransitServer.Response.text("application/json; charset=utf-8", json.toString());
    }

    private static JSONObject estimate(BusData.Route route, BusData.Path path, BusData.Stop stop, long now) throws JSONException {
        EstimateHandlers.Estimate estimate = new EstimateHandlers.Estimate(route, path, stop, now);
        JSONArray buses = new JSONArray().put(new JSONObject().put("id", estimate.plate).put("lowFloor", estimate.lowFloor));
        return new JSONObject().put("routeKey", route.key).put("pathId", path.id).put("stopId", stop.id)
                .put("seconds", estimate.seconds).put("time", estimate.time).put("buses", buses);
    }
}
