/*
 * Part of the bus app's server stand-in (see BusAppServer): the bus data server that the app's
 * data update (DatabaseUpdateWorker) downloads from, on update.bus.example, serving BusData's routes:
 * - hash: the hash of the data release it holds, made from the routes' own md5s;
 * - db/{hash}/versions.json: that release's data version for each region it holds, {"twn": VERSION};
 * - db/{hash}/twn.json.gz: the region's database, gzip-compressed {"version", "routes": [...]};
 * - routes/hashes: each route's key and hash, {"1001": hash, ...};
 * - routes/{key}: one route with its paths and stops.
 * A route is {"key", "id", "name", "description", "city", "hash", "paths": [{"id", "name",
 * "stops": [{"id", "name", "lat", "lon"}]}]}; the city comes from the route's provider. BusData
 * holds Taiwan's buses only.
 */
package transit.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BusAppDataHandlers {
    /** The data version of the release this stand-in holds. */
    static final int VERSION = 1;
    static final String REGION = "twn";

    private BusAppDataHandlers() {
    }

    public static void register(TransitServer server, BusData data) {
        String release = release(data);
        server.on("update.bus.example/hash", request -> TransitServer.Response.text("text/plain", release));
        server.on("update.bus.example/db/", request -> {
            String[] segments = request.segments();
            if (segments.length != 3 || !segments[1].equals(release)) {
                return null;
            } else if (segments[2].equals("versions.json")) {
                return json(new JSONObject().put(REGION, VERSION));
            } else if (!segments[2].equals(REGION + ".json.gz")) {
                return null;
            }
            JSONArray routes = new JSONArray();
            for (BusData.Route route : data.routes) {
                routes.put(route(route));
            }
            JSONObject database = new JSONObject().put("version", VERSION).put("routes", routes);
            return TransitServer.Response.gzipped("application/gzip", database.toString());
        });
        server.on("update.bus.example/routes/", request -> {
            String file = request.segments()[1];
            if (file.equals("hashes")) {
                JSONObject hashes = new JSONObject();
                for (BusData.Route route : data.routes) {
                    hashes.put(String.valueOf(route.key), hash(route));
                }
                return json(hashes);
            }
            BusData.Route route = file.matches("\\d+") ? data.route(Integer.parseInt(file)) : null;
            return route == null ? null : json(route(route));
        });
    }

    private static TransitServer.Response json(JSONObject json) {
        return TransitServer.Response.text("application/json; charset=utf-8", json.toString());
    }

    static String release(BusData data) {
        StringBuilder md5s = new StringBuilder();
        for (BusData.Route route : data.routes) {
            md5s.append(route.md5());
        }
        return BusData.md5(md5s.toString());
    }

    /** The route's md5, as the 32-bit number the app keeps per route. */
    static int hash(BusData.Route route) {
        return (int) Long.parseLong(route.md5().substring(0, 8), 16);
    }

    static JSONObject route(BusData.Route route) throws JSONException {
        JSONArray paths = new JSONArray();
        for (BusData.Path path : route.paths) {
            JSONArray stops = new JSONArray();
            for (BusData.Stop stop : path.stops) {
                stops.put(new JSONObject().put("id", stop.id).put("name", stop.name).put("lat", stop.lat).put("lon", stop.lon));
            }
            paths.put(new JSONObject().put("id", path.id).put("name", path.name).put("stops", stops));
        }
        return new JSONObject().put("key", route.key).put("id", route.id).put("name", route.name)
                .put("description", route.description).put("city", city(route.provider))
                .put("hash", hash(route)).put("paths", paths);
    }

    /** The city code of the route's provider; null (no "city") for one that serves no single city. */
    private static String city(String provider) {
        switch (provider) {
            case "tpc":
                return "TPE";
            case "ntc":
                return "NWT";
            default:
                return null;
        }
    }
}
