/*
 * Part of the bus server stand-in (see TransitServer): the Google Maps web services that the
 * bustracker app calls through the google-maps-services client (its base URL pointed here by the
 * bustracker.server setting), host maps.googleapis.com, answering in the services' JSON:
 *  - place/queryautocomplete/json: the bus stops of BusData whose names hold the input, nearest to
 *    the location bias first; a stop's place id is "stop-{stopId}";
 *  - place/details/json: a stop's name and position;
 *  - directions/json (transit): for each route, the best ride along one of its paths from a stop
 *    near the origin to a stop after it near the destination, timed by BusData's timetable from
 *    the departure time: a walk to the stop, the bus, a walk to the destination, with encoded
 *    polylines. Origins and destinations are "place_id:stop-{id}" or "lat,lng". No bus in the
 *    asked transit modes, or no ride within walking distance, gives ZERO_RESULTS.
 */
package transit.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleHandlers {
    /** Metres a rider walks at most to or from a stop, and walks in a second. Times are in this machine's zone. */
    static final double MAX_WALK = 2000;
    static final double WALK_SPEED = 1.2;

    private GoogleHandlers() {
    }

    /** One way to ride: a route's path from stop index board to stop index alight. */
    static final class Ride {
        BusData.Route route;
        BusData.Path path;
        int board;
        int alight;
        double walkTo;
        double walkFrom;
        long start;
        long boarding;
        long arrival;
    }

    public static void register(TransitServer server, BusData data) {
        server.on("maps.googleapis.com/maps/api/place/queryautocomplete/json", request ->
                json(autocomplete(data, request.params.get("input"), request.params.get("location"),
                        zh(request.params.get("language")))));
        server.on("maps.googleapis.com/maps/api/place/details/json", request -> {
            BusData.Stop stop = stop(data, request.params.get("placeid"));
            JSONObject answer = new JSONObject().put("status", stop == null ? "NOT_FOUND" : "OK");
            if (stop != null) {
                answer.put("result", new JSONObject().put("place_id", "stop-" + stop.id).put("name", stop.name)
                        .put("formatted_address", stop.name).put("geometry", new JSONObject().put("location", latLng(stop.lat, stop.lon))));
            }
            return json(answer);
        });
        server.on("maps.googleapis.com/maps/api/directions/json", request -> {
            Map<String, String> p = request.params;
            String departure = p.get("departure_time");
            return json(directions(data, p.get("origin"), p.get("destination"), p.get("transit_mode"),
                    "less_walking".equals(p.get("transit_routing_preference")), "true".equals(p.get("alternatives")),
                    departure == null || departure.equals("now") ? System.currentTimeMillis() / 1000 : Long.parseLong(departure),
                    zh(p.get("language"))));
        });
    }

    static JSONObject autocomplete(BusData data, String input, String location, boolean zh) throws JSONException {
        double[] bias = location == null ? null : point(location);
        List<BusData.Stop> found = new ArrayList<>();
        for (BusData.Stop stop : stops(data).values()) {
            if (input != null && !input.trim().isEmpty() && stop.name.toLowerCase(Locale.ROOT).contains(input.trim().toLowerCase(Locale.ROOT))) {
                found.add(stop);
            }
        }
        if (bias != null) {
            found.sort((a, b) -> Double.compare(BusData.distance(bias[0], bias[1], a.lat, a.lon),
                    BusData.distance(bias[0], bias[1], b.lat, b.lon)));
        }
        JSONArray predictions = new JSONArray();
        for (BusData.Stop stop : found.subList(0, Math.min(5, found.size()))) {
            String description = zh ? "臺灣" + stop.name : stop.name + ", Taiwan";
            predictions.put(new JSONObject().put("description", description).put("place_id", "stop-" + stop.id)
                    .put("types", new JSONArray().put("transit_station").put("establishment"))
                    .put("terms", new JSONArray().put(new JSONObject().put("offset", 0).put("value", zh ? "臺灣" : stop.name))
                            .put(new JSONObject().put("offset", zh ? 2 : stop.name.length() + 2).put("value", zh ? stop.name : "Taiwan")))
                    .put("matched_substrings", new JSONArray().put(new JSONObject().put("offset",
                            description.toLowerCase(Locale.ROOT).indexOf(input.trim().toLowerCase(Locale.ROOT))).put("length", input.trim().length()))));
        }
        return new JSONObject().put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK").put("predictions", predictions);
    }

    static JSONObject directions(BusData data, String origin, String destination, String modes, boolean lessWalking,
                                 boolean alternatives, long departure, boolean zh) throws JSONException {
        double[] from = place(data, origin);
        double[] to = place(data, destination);
        if (from == null || to == null) {
            return new JSONObject().put("status", "NOT_FOUND").put("routes", new JSONArray());
        }
        List<Ride> rides = new ArrayList<>();
        for (BusData.Route route : data.routes) {
            Ride best = null;
            for (BusData.Path path : route.paths) {
                for (int i = 0; i < path.stops.size(); i++) {
                    for (int j = i + 1; j < path.stops.size(); j++) {
                        Ride ride = ride(route, path, i, j, from, to, departure);
                        if (ride != null && (best == null || better(ride, best, lessWalking))) {
                            best = ride;
                        }
                    }
                }
            }
            if (best != null && (modes == null || modes.contains("bus"))) {
                rides.add(best);
            }
        }
        rides.sort((a, b) -> better(a, b, lessWalking) ? -1 : better(b, a, lessWalking) ? 1 : 0);
        JSONArray routes = new JSONArray();
        for (Ride ride : rides.subList(0, Math.min(alternatives ? 3 : 1, rides.size()))) {
            routes.put(route(ride, from, to, name(data, origin, from), name(data, destination, to), zh));
        }
        return new JSONObject().put("status", rides.isEmpty() ? "ZERO_RESULTS" : "OK").put("routes", routes);
    }

    /** The ride from stop index i to j of the path, leaving the origin at departure; null if a walk is too long. */
    static Ride ride(BusData.Route route, BusData.Path path, int i, int j, double[] from, double[] to, long departure) {
        BusData.Stop board = path.stops.get(i);
        BusData.Stop alight = path.stops.get(j);
        Ride ride = new Ride();
        ride.walkTo = BusData.distance(from[0], from[1], board.lat, board.lon);
        ride.walkFrom = BusData.distance(alight.lat, alight.lon, to[0], to[1]);
        if (ride.walkTo > MAX_WALK || ride.walkFrom > MAX_WALK) {
            return null;
        }
        ride.route = route;
        ride.path = path;
        ride.board = i;
        ride.alight = j;
        ride.start = departure;
        long atStop = departure + Math.round(ride.walkTo / WALK_SPEED);
        ride.boarding = atStop + BusData.secondsToArrival(route, i, atStop);
        ride.arrival = ride.boarding + (long) (j - i) * BusData.HOP + Math.round(ride.walkFrom / WALK_SPEED);
        return ride;
    }

    /** Sooner arrival first, or less walking first when asked; ties go to the shorter walk, then the sooner arrival. */
    static boolean better(Ride a, Ride b, boolean lessWalking) {
        double walkA = a.walkTo + a.walkFrom;
        double walkB = b.walkTo + b.walkFrom;
        if (lessWalking && Math.round(walkA) != Math.round(walkB)) {
            return walkA < walkB;
        }
        return a.arrival != b.arrival ? a.arrival < b.arrival : walkA < walkB;
    }

    static JSONObject route(Ride ride, double[] from, double[] to, String fromName, String toName, boolean zh) throws JSONException {
        BusData.Stop board = ride.path.stops.get(ride.board);
        BusData.Stop alight = ride.path.stops.get(ride.alight);
        long atStop = ride.start + Math.round(ride.walkTo / WALK_SPEED);
        long offBus = ride.boarding + (long) (ride.alight - ride.board) * BusData.HOP;
        JSONArray steps = new JSONArray();
        List<double[]> all = new ArrayList<>();
        if (ride.walkTo >= 1) {
            steps.put(walk(from, new double[] {board.lat, board.lon}, ride.walkTo, atStop - ride.start,
                    (zh ? "步行至" : "Walk to ") + board.name, zh));
            all.add(from);
        }
        List<double[]> line = new ArrayList<>();
        for (int k = ride.board; k <= ride.alight; k++) {
            line.add(new double[] {ride.path.stops.get(k).lat, ride.path.stops.get(k).lon});
        }
        all.addAll(line);
        double metres = 0;
        for (int k = 1; k < line.size(); k++) {
            metres += BusData.distance(line.get(k - 1)[0], line.get(k - 1)[1], line.get(k)[0], line.get(k)[1]);
        }
        JSONObject transit = step("TRANSIT", (zh ? "公車 " : "Bus towards ") + ride.path.name, line, metres,
                offBus - ride.boarding, zh);
        transit.put("transit_details", new JSONObject()
                .put("departure_stop", new JSONObject().put("name", board.name).put("location", latLng(board.lat, board.lon)))
                .put("arrival_stop", new JSONObject().put("name", alight.name).put("location", latLng(alight.lat, alight.lon)))
                .put("departure_time", time(ride.boarding)).put("arrival_time", time(offBus))
                .put("headsign", ride.path.name).put("headway", BusData.HEADWAY).put("num_stops", ride.alight - ride.board)
                .put("line", new JSONObject().put("name", ride.route.description).put("short_name", ride.route.name)
                        .put("agencies", new JSONArray().put(new JSONObject().put("name", ride.route.provider)))
                        .put("vehicle", new JSONObject().put("name", zh ? "公車" : "Bus").put("type", "BUS"))));
        steps.put(transit);
        if (ride.walkFrom >= 1) {
            steps.put(walk(new double[] {alight.lat, alight.lon}, to, ride.walkFrom, ride.arrival - offBus,
                    (zh ? "步行至" : "Walk to ") + toName, zh));
            all.add(to);
        }
        double[] start = all.get(0);
        double[] end = all.get(all.size() - 1);
        double north = -90, south = 90, east = -180, west = 180;
        for (double[] point : all) {
            north = Math.max(north, point[0]);
            south = Math.min(south, point[0]);
            east = Math.max(east, point[1]);
            west = Math.min(west, point[1]);
        }
        JSONObject leg = new JSONObject().put("steps", steps).put("start_address", fromName).put("end_address", toName)
                .put("start_location", latLng(start[0], start[1])).put("end_location", latLng(end[0], end[1]))
                .put("departure_time", time(ride.start)).put("arrival_time", time(ride.arrival))
                .put("duration", duration(ride.arrival - ride.start, zh))
                .put("distance", distance(ride.walkTo + metres + ride.walkFrom));
        return new JSONObject().put("summary", "").put("legs", new JSONArray().put(leg))
                .put("overview_polyline", new JSONObject().put("points", encode(all)))
                .put("bounds", new JSONObject().put("northeast", latLng(north, east)).put("southwest", latLng(south, west)))
                .put("copyrights", "Bus data: bus server stand-in").put("warnings", new JSONArray())
                .put("waypoint_order", new JSONArray());
    }

    static JSONObject walk(double[] from, double[] to, double metres, long seconds, String text, boolean zh) throws JSONException {
        List<double[]> points = new ArrayList<>();
        points.add(from);
        points.add(to);
        return step("WALKING", text, points, metres, seconds, zh);
    }

    static JSONObject step(String mode, String text, List<double[]> points, double metres, long seconds, boolean zh) throws JSONException {
        double[] start = points.get(0);
        double[] end = points.get(points.size() - 1);
        return new JSONObject().put("travel_mode", mode).put("html_instructions", text)
                .put("start_location", latLng(start[0], start[1])).put("end_location", latLng(end[0], end[1]))
                .put("polyline", new JSONObject().put("points", encode(points)))
                .put("duration", duration(seconds, zh)).put("distance", distance(metres));
    }

    static JSONObject duration(long seconds, boolean zh) throws JSONException {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        return new JSONObject().put("value", seconds).put("text", zh ? minutes + " 分鐘" : minutes + (minutes == 1 ? " min" : " mins"));
    }

    static JSONObject distance(double metres) throws JSONException {
        return new JSONObject().put("value", Math.round(metres)).put("text", metres < 1000
                ? Math.round(metres) + " m" : String.format(Locale.US, "%.1f km", metres / 1000));
    }

    static JSONObject time(long epochSecond) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
        return new JSONObject().put("value", epochSecond).put("time_zone", TimeZone.getDefault().getID())
                .put("text", format.format(new Date(epochSecond * 1000)));
    }

    static JSONObject latLng(double lat, double lng) throws JSONException {
        return new JSONObject().put("lat", lat).put("lng", lng);
    }

    /** The stops by name, each name once (its first stop). */
    static Map<String, BusData.Stop> stops(BusData data) {
        Map<String, BusData.Stop> stops = new LinkedHashMap<>();
        for (BusData.Route route : data.routes) {
            for (BusData.Path path : route.paths) {
                for (BusData.Stop stop : path.stops) {
                    stops.putIfAbsent(stop.name, stop);
                }
            }
        }
        return stops;
    }

    static BusData.Stop stop(BusData data, String placeId) {
        for (BusData.Stop stop : stops(data).values()) {
            if (("stop-" + stop.id).equals(placeId)) {
                return stop;
            }
        }
        return null;
    }

    /** "place_id:stop-{id}" or "lat,lng" as {lat, lng}; null if unknown. */
    static double[] place(BusData data, String text) {
        if (text != null && text.startsWith("place_id:")) {
            BusData.Stop stop = stop(data, text.substring("place_id:".length()));
            return stop == null ? null : new double[] {stop.lat, stop.lon};
        }
        return text == null || !text.matches("-?[\\d.]+,-?[\\d.]+") ? null : point(text);
    }

    static String name(BusData data, String text, double[] point) {
        return text.startsWith("place_id:") ? stop(data, text.substring("place_id:".length())).name
                : String.format(Locale.US, "%.5f,%.5f", point[0], point[1]);
    }

    static double[] point(String text) {
        String[] parts = text.split(",");
        return new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    /** Google's encoded polyline of {lat, lng} points. */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lng = Math.round(point[1] * 1e5);
            for (long delta : new long[] {lat - lastLat, lng - lastLng}) {
                long value = delta < 0 ? ~(delta << 1) : delta << 1;
                while (value >= 0x20) {
                    out.append((char) ((0x20 | (value & 0x1f)) + 63));
                    value >>= 5;
                }
                out.append((char) (value + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    static boolean zh(String language) {
        return language != null && language.toLowerCase(Locale.ROOT).startsWith("zh");
    }

    static TransitServer.Response json(JSONObject answer) {
        return TransitServer.Response.text("application/json; charset=UTF-8", answer.toString());
    }
}
