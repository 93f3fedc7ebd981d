/*
 * Part of the bus server stand-in (see TransitServer): the routes, paths and stops it holds
 * (busdata/routes.json, the same data the bustracker app's bundled database is made from) and the
 * timetable it runs on them. Buses leave each path's first stop every HEADWAY seconds, starting at
 * a phase of their own per route, and take HOP seconds from one stop to the next, so estimates,
 * positions and plates all follow from the clock.
 */
package transit.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BusData {
    public static final int HEADWAY = 600;
    public static final int HOP = 120;

    public static final class Route {
        public String provider;
        public int key;
        public int id;
        public String name;
        public String description;
        public String category;
        public int sequence;
        public final List<Path> paths = new ArrayList<>();

        /** The route's fingerprint, as in the bundled database's hash_md5 column. */
        public String md5() {
            StringBuilder text = new StringBuilder();
            text.append(key).append('|').append(name).append('|').append(description).append('|');
            for (Path path : paths) {
                text.append(path.id).append(':').append(path.name).append(':');
                for (Stop stop : path.stops) {
                    text.append(stop.id).append(',');
                }
                text.append(';');
            }
            return BusData.md5(text.toString());
        }

        public Path path(int pathId) {
            for (Path path : paths) {
                if (path.id == pathId) {
                    return path;
                }
            }
            return null;
        }

        /** Seconds after each whole HEADWAY at which this route's buses leave their first stops. */
        public int phase() {
            return (key * 37) % HEADWAY;
        }
    }

    public static final class Path {
        public int id;
        public String name;
        public final List<Stop> stops = new ArrayList<>();
    }

    public static final class Stop {
        public int id;
        public String name;
        public double lon;
        public double lat;
        /** The stop's order on its path, from 0. */
        public int sequence;
    }

    /** A bus on a path: it left the first stop at departure (epoch seconds). */
    public static final class Bus {
        public Route route;
        public Path path;
        public long departure;
        /** The index of the last stop it reached. */
        public int stopIndex;
        public double lon;
        public double lat;

        /** Degrees clockwise from north of the way it is heading: towards the next stop. */
        public float bearing() {
            Stop from = path.stops.get(stopIndex);
            Stop to = path.stops.get(Math.min(path.stops.size() - 1, stopIndex + 1));
            if (to == from) {
                from = path.stops.get(Math.max(0, stopIndex - 1));
            }
            double dLon = Math.toRadians(to.lon - from.lon);
            double lat1 = Math.toRadians(from.lat);
            double lat2 = Math.toRadians(to.lat);
            double y = Math.sin(dLon) * Math.cos(lat2);
            double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
            return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
        }

        /** A plate made from the route, path and departure, e.g. "1001-1234", one per bus. */
        public String plate() {
            return String.format(Locale.US, "%04d-%04d", route.key,
                    (int) ((departure / HEADWAY * 2 + path.id) % 10000));
        }
    }

    public final List<Route> routes = new ArrayList<>();

    public static BusData load() {
        try {
            return parse(new String(TransitServer.resource("/busdata/routes.json"), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("busdata/routes.json", e);
        }
    }

    static BusData parse(String json) throws JSONException {
        BusData data = new BusData();
        JSONArray routes = new JSONObject(json).getJSONArray("routes");
        for (int i = 0; i < routes.length(); i++) {
            JSONObject r = routes.getJSONObject(i);
            Route route = new Route();
            route.provider = r.getString("provider");
            route.key = r.getInt("key");
            route.id = r.getInt("id");
            route.name = r.getString("name");
            route.description = r.getString("description");
            route.category = r.getString("category");
            route.sequence = r.getInt("sequence");
            JSONArray paths = r.getJSONArray("paths");
            for (int j = 0; j < paths.length(); j++) {
                JSONObject p = paths.getJSONObject(j);
                Path path = new Path();
                path.id = p.getInt("id");
                path.name = p.getString("name");
                JSONArray stops = p.getJSONArray("stops");
                for (int k = 0; k < stops.length(); k++) {
                    JSONArray s = stops.getJSONArray(k);
                    Stop stop = new Stop();
                    stop.id = s.getInt(0);
                    stop.name = s.getString(1);
                    stop.lon = s.getDouble(2);
                    stop.lat = s.getDouble(3);
                    stop.sequence = k;
                    path.stops.add(stop);
                }
                route.paths.add(path);
            }
            data.routes.add(route);
        }
        return data;
    }

    public Route route(int key) {
        for (Route route : routes) {
            if (route.key == key) {
                return route;
            }
        }
        return null;
    }

    /** Seconds until the next bus of the path reaches the stop at stopIndex, at epoch second now. */
    public static int secondsToArrival(Route route, int stopIndex, long now) {
        long atStop = route.phase() + (long) stopIndex * HOP;
        return (int) (((atStop - now) % HEADWAY + HEADWAY) % HEADWAY);
    }

    /** The buses running on the path at epoch second now, the one nearest the end first. */
    public static List<Bus> buses(Route route, Path path, long now) {
        List<Bus> buses = new ArrayList<>();
        int last = path.stops.size() - 1;
        long span = (long) last * HOP;
        long newest = now - ((now - route.phase()) % HEADWAY + HEADWAY) % HEADWAY;
        for (long departure = newest - (span / HEADWAY) * HEADWAY; departure <= now; departure += HEADWAY) {
            long elapsed = now - departure;
            if (elapsed < 0 || elapsed > span) {
                continue;
            }
            Bus bus = new Bus();
            bus.route = route;
            bus.path = path;
            bus.departure = departure;
            bus.stopIndex = (int) Math.min(last, elapsed / HOP);
            Stop from = path.stops.get(bus.stopIndex);
            Stop to = path.stops.get(Math.min(last, bus.stopIndex + 1));
            double f = (elapsed % HOP) / (double) HOP;
            bus.lon = from.lon + (to.lon - from.lon) * f;
            bus.lat = from.lat + (to.lat - from.lat) * f;
            buses.add(0, bus);
        }
        return buses;
    }

    /** The bus with that plate among those running at epoch second now, or null. */
    public Bus bus(String plate, long now) {
        for (Route route : routes) {
            for (Path path : route.paths) {
                for (Bus bus : buses(route, path, now)) {
                    if (bus.plate().equals(plate)) {
                        return bus;
                    }
                }
            }
        }
        return null;
    }

    /** Metres between two WGS84 points (haversine). */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
