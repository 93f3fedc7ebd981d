/*
 * Part of the bus app's server stand-in (see BusAppServer): the app's API server api.bus.example,
 * for the tracker, bus track, news and notification centre screens, all JSON:
 * - trackers: the buses the user tracks, kept in memory in the order added, each with where
 *   BusData's timetable has it now: {"trackers": [{"busId", "alias", "online", "routeId",
 *   "routeName", "directionId", "directionName", "stopId", "stopName"}]}; POST {"busId", "alias"}
 *   adds one (or renames the one with that busId) and DELETE trackers/{busId} (or trackers, all)
 *   removes, each answering the new list;
 * - buses/{busId}: where that bus is now, as BusHandlers finds it: {"busId", "routeId",
 *   "directionId", "stopId", "lat", "lon", "bearing"}, 404 when it is not running;
 * - routes/{routeId}: a route (by its key) with its directions, their stops in order and a line
 *   through them: {"id", "name", "directions": [{"id", "name", "stops": [{"id", "name", "lat",
 *   "lon"}]}], "segments": [{"points": [[lat, lon], ...]}]};
 * - news: the news stream (news/news.json, newest first) in pages; the first page holds the first
 *   "count" items and in its pagination the uuids of the rest, which a POST of
 *   {"gqlVariables": {"blendedStream": {"pagination": {...}}}} then pages through;
 * - notices: the app's update notices (news/notices.json).
 */
package transit.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BusAppTrackerHandlers {
    static final int PAGE = 10;

    private BusAppTrackerHandlers() {
    }

    public static void register(TransitServer server, BusData data) {
        Map<String, String> trackers = new LinkedHashMap<>();
        server.on("api.bus.example/trackers", request -> {
            String[] segments = request.segments();
            synchronized (trackers) {
                if (request.method.equals("POST")) {
                    JSONObject body = new JSONObject(new String(request.body, StandardCharsets.UTF_8));
                    trackers.put(body.getString("busId"), body.optString("alias"));
                } else if (request.method.equals("DELETE") && segments.length > 1) {
                    trackers.remove(segments[1]);
                } else if (request.method.equals("DELETE")) {
                    trackers.clear();
                }
                return json(trackers(data, trackers, System.currentTimeMillis() / 1000));
            }
        });
        server.on("api.bus.example/buses/", request -> {
            BusData.Bus bus = data.bus(request.segments()[1], System.currentTimeMillis() / 1000);
            return bus == null ? null : json(new JSONObject().put("busId", bus.plate())
                    .put("routeId", bus.route.key).put("directionId", bus.path.id)
                    .put("stopId", bus.path.stops.get(bus.stopIndex).id)
                    .put("lat", bus.lat).put("lon", bus.lon).put("bearing", bus.bearing()));
        });
        server.on("api.bus.example/routes/", request -> {
            String key = request.segments()[1];
            BusData.Route route = key.matches("\\d+") ? data.route(Integer.parseInt(key)) : null;
            return route == null ? null : json(route(route));
        });
        JSONArray news = TransitServer.json("/news/news.json").optJSONArray("news");
        server.on("api.bus.example/news", request -> json(news(news, request.body.length == 0 ? null
                : new JSONObject(new String(request.body, StandardCharsets.UTF_8)))));
        JSONObject notices = TransitServer.json("/news/notices.json");
        server.on("api.bus.example/notices", request -> json(notices));
    }

    private static TransitServer.Response json(JSONObject json) {
        return TransitServer.Response.text("application/json; charset=utf-8", json.toString());
    }

    static JSONObject trackers(BusData data, Map<String, String> trackers, long now) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> entry : trackers.entrySet()) {
            JSONObject tracker = new JSONObject().put("busId", entry.getKey()).put("alias", entry.getValue());
            BusData.Bus bus = data.bus(entry.getKey(), now);
            tracker.put("online", bus != null);
            if (bus != null) {
                BusData.Stop stop = bus.path.stops.get(bus.stopIndex);
                tracker.put("routeId", bus.route.key).put("routeName", bus.route.name)
                        .put("directionId", bus.path.id).put("directionName", bus.path.name)
                        .put("stopId", stop.id).put("stopName", stop.name);
            }
            list.put(tracker);
        }
        return new JSONObject().put("trackers", list);
    }

    static JSONObject route(BusData.Route route) throws JSONException {
        JSONArray directions = new JSONArray();
        JSONArray segments = new JSONArray();
        for (BusData.Path path : route.paths) {
            JSONArray stops = new JSONArray();
            JSONArray points = new JSONArray();
            for (BusData.Stop stop : path.stops) {
                stops.put(new JSONObject().put("id", stop.id).put("name", stop.name).put("lat", stop.lat).put("lon", stop.lon));
                points.put(new JSONArray().put(stop.lat).put(stop.lon));
            }
            directions.put(new JSONObject().put("id", path.id).put("name", path.name).put("stops", stops));
            segments.put(new JSONObject().put("points", points));
        }
        return new JSONObject().put("id", route.key).put("name", route.name)
                .put("directions", directions).put("segments", segments);
    }

    /** A page of the news: the first without a pagination asked, else the next of its uuids. */
    static JSONObject news(JSONArray news, JSONObject request) throws JSONException {
        List<String> ids = new ArrayList<>();
        int count = PAGE;
        JSONObject asked = request == null ? null : request.getJSONObject("gqlVariables")
                .getJSONObject("blendedStream").getJSONObject("pagination");
        if (asked == null) {
            for (int i = 0; i < news.length(); i++) {
                ids.add(news.getJSONObject(i).getString("id"));
            }
        } else {
            count = asked.optInt("requestedCount", PAGE);
            if (!asked.optString("uuids").isEmpty()) {
                ids.addAll(Arrays.asList(asked.getString("uuids").split(",")));
            }
        }
        JSONArray stream = new JSONArray();
        for (String id : ids.subList(0, Math.min(count, ids.size()))) {
            for (int i = 0; i < news.length(); i++) {
                JSONObject item = news.getJSONObject(i);
                if (item.getString("id").equals(id)) {
                    stream.put(new JSONObject().put("id", id).put("contentType", "STORY").put("type", "ARTICLE")
                            .put("content", new JSONObject().put("id", id).put("title", item.getString("title"))
                                    .put("pubDate", item.getString("pubDate"))
                                    .put("canonicalUrl", new JSONObject().put("url", item.getString("url")))
                                    .put("clickThroughUrl", new JSONObject().put("url", item.getString("url")))));
                }
            }
        }
        List<String> rest = ids.subList(Math.min(count, ids.size()), ids.size());
        JSONObject pagination = new JSONObject().put("requestedCount", count)
                .put("remainingCount", rest.size()).put("uuids", String.join(",", rest));
        return new JSONObject().put("data", new JSONObject().put("blendedStream",
                new JSONObject().put("pagination", pagination).put("stream", stream)));
    }
}
