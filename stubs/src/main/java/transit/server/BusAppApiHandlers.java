/*
 * Part of the bus app's server stand-in (see BusAppServer): the app's API server, api.bus.example,
 * answering from BusData's routes and timetable:
 * - estimates?route={key}: the estimates of every stop of the route, path by path in stop order;
 * - estimates?stops={key}:{stopId},...: the estimates of those stops of those routes.
 * Both answer {"time": epoch ms, "estimates": [{"routeKey", "pathId", "stopId", "seconds" (-1 on a
 * timetable-only route), "time" ("H:mm" on such a route, else ""), "buses": [{"id", "lowFloor"}]}]},
 * each stop's estimate made as bustracker's estimates are (EstimateHandlers.Estimate);
 * - report/{routeKey}/{pathId}: the report questions (busapp/api.json) with the answers given so far
 *   about that direction, {"question": {"questions": [...]}, "response": {"QId", "routeKey", "pathId",
 *   "isDisplay", "ratingHistograms": [{"alias", "count", "isDisplay", "histogram": [{"ratingValue",
 *   "count"}]}]}}, the answers of the question answered most;
 * - report/rating (POST {"QId", "ratingValue", "routeKey", "pathId", "stopId"}): keeps the rating and
 *   answers {"result": "SUCCESS"}, or "OVER_5_TIME" once the route has had five ratings;
 * - promotions: the pending promotions, {"promotions": [{"id", "page", "imageUrl", "title",
 *   "description", "linkUrl", "buttonText"}]}.
 */
package transit.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BusAppApiHandlers {
    private BusAppApiHandlers() {
    }

    /** Ratings a route takes before the server refuses more. */
    static final int RATINGS_PER_ROUTE = 5;

    public static void register(TransitServer server, BusData data) {
        JSONObject api = TransitServer.json("/busapp/api.json");
        List<JSONObject> ratings = new ArrayList<>();
        server.on("api.bus.example/report/", request -> {
            String[] segments = request.segments();
            if (segments[1].equals("rating") && request.method.equals("POST")) {
                JSONObject rating = new JSONObject(new String(request.body, StandardCharsets.UTF_8));
                synchronized (ratings) {
                    int routeKey = rating.getInt("routeKey");
                    long sameRoute = ratings.stream().filter(r -> r.optInt("routeKey") == routeKey).count();
                    if (sameRoute >= RATINGS_PER_ROUTE) {
                        return json(new JSONObject().put("result", "OVER_5_TIME"));
                    }
                    ratings.add(rating);
                }
                return json(new JSONObject().put("result", "SUCCESS"));
            }
            BusData.Route route = segments.length == 3 ? data.route(Integer.parseInt(segments[1])) : null;
            if (route == null || route.path(Integer.parseInt(segments[2])) == null) {
                return null;
            }
            JSONObject question = new JSONObject().put("questions", api.getJSONArray("questions"));
            synchronized (ratings) {
                return json(new JSONObject().put("question", question)
                        .put("response", answers(api.getJSONArray("questions"), ratings, route.key, Integer.parseInt(segments[2]))));
            }
        });
        server.on("api.bus.example/promotions", request ->
                json(new JSONObject().put("promotions", api.getJSONArray("promotions"))));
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

    /** The answers given so far about the path, to the question answered most (the first while none is). */
    private static JSONObject answers(JSONArray questions, List<JSONObject> ratings, int routeKey, int pathId) throws JSONException {
        List<JSONObject> path = new ArrayList<>();
        for (JSONObject rating : ratings) {
            if (rating.getInt("routeKey") == routeKey && rating.getInt("pathId") == pathId) {
                path.add(rating);
            }
        }
        JSONObject asked = questions.getJSONObject(0);
        long most = 0;
        for (int i = 0; i < questions.length(); i++) {
            int id = questions.getJSONObject(i).getInt("QId");
            long count = path.stream().filter(r -> r.optInt("QId") == id).count();
            if (count > most) {
                most = count;
                asked = questions.getJSONObject(i);
            }
        }
        JSONArray histograms = new JSONArray();
        JSONArray options = asked.getJSONArray("options");
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.getJSONObject(i);
            int id = asked.getInt("QId");
            int value = option.getInt("ratingValue");
            long count = path.stream().filter(r -> r.optInt("QId") == id && r.optInt("ratingValue") == value).count();
            JSONArray histogram = new JSONArray().put(new JSONObject().put("ratingValue", value).put("count", count));
            histograms.put(new JSONObject().put("alias", option.getString("alias")).put("count", count)
                    .put("isDisplay", true).put("histogram", histogram));
        }
        return new JSONObject().put("QId", asked.getInt("QId")).put("routeKey", routeKey).put("pathId", pathId)
                .put("isDisplay", most > 0).put("ratingHistograms", histograms);
    }

    private static JSONObject estimate(BusData.Route route, BusData.Path path, BusData.Stop stop, long now) throws JSONException {
        EstimateHandlers.Estimate estimate = new EstimateHandlers.Estimate(route, path, stop, now);
        JSONArray buses = new JSONArray().put(new JSONObject().put("id", estimate.plate).put("lowFloor", estimate.lowFloor));
        return new JSONObject().put("routeKey", route.key).put("pathId", path.id).put("stopId", stop.id)
                .put("seconds", estimate.seconds).put("time", estimate.time).put("buses", buses);
    }
}
