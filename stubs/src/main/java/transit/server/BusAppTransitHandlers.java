/*
 * Part of the bus app's server stand-in (see BusAppServer): the other transit of the bus app's
 * API host api.bus.example, as JSON, from the data the bustracker stand-in holds:
 *  - trains/stations?lang: regions and stations (trains/trains.json);
 *  - trains/timetable?station&date(yyyyMMdd)&lang: the trains stopping at a station on a day, by
 *    departure; trains/info?train&lang: one train and its stops; trains/search?from&to&date&time
 *    (HH:mm)&type(departure|arrival)&lang: the trains from one station to another leaving at or
 *    after the time, or arriving at or before it, with their delay. The trains run as TrainHandlers
 *    computes them; a train that has left its first stop today is late by a few minutes that follow
 *    from its number and the day, one that has not left has no delay yet (-1);
 *  - metro/{city}?lang: a city's lines and their stations (metro/metros.json);
 *  - bike/stations?lat&lon: the bike stations within BIKE_RADIUS metres, nearest first, their
 *    bikes as BikeHandlers parks them (bike/stations.json);
 *  - trip/lines?lang: the trip-bus lines by region, routes of BusData (trip/trips.json).
 * An unknown station, train or city is a 404.
 */
package transit.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BusAppTransitHandlers {
    static final double BIKE_RADIUS = 2000;

    private BusAppTransitHandlers() {
    }

    public static void register(TransitServer server, BusData data) {
        JSONObject trains = TransitServer.json("/trains/trains.json");
        JSONObject metros = TransitServer.json("/metro/metros.json");
        JSONObject bikes = TransitServer.json("/bike/stations.json");
        JSONObject trips = TransitServer.json("/trip/trips.json");
        server.on("api.bus.example/trains/", request -> {
            String lang = "en".equals(request.params.get("lang")) ? "en" : "zh";
            String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            String date = request.params.getOrDefault("date", today);
            Object body;
            switch (request.segments()[1]) {
                case "stations":
                    body = stations(trains, lang);
                    break;
                case "timetable":
                    body = timetable(trains, request.params.get("station"), date, lang);
                    break;
                case "info":
                    body = info(trains, request.params.get("train"), lang);
                    break;
                case "search":
                    body = search(trains, request.params.get("from"), request.params.get("to"), date,
                            minutes(request.params.getOrDefault("time", "00:00")),
                            "arrival".equals(request.params.get("type")), lang, System.currentTimeMillis());
                    break;
                default:
                    body = null;
            }
            return body == null ? null : TransitServer.Response.text("application/json; charset=utf-8", body.toString());
        });
        server.on("api.bus.example/metro/", request -> {
            String city = request.segments()[1];
            return metros.has(city) ? TransitServer.Response.text("application/json; charset=utf-8",
                    metro(metros.getJSONObject(city), "en".equals(request.params.get("lang"))).toString()) : null;
        });
        server.on("api.bus.example/bike/stations", request -> TransitServer.Response.text(
                "application/json; charset=utf-8", bikes(bikes.getJSONArray("stations"),
                        Double.parseDouble(request.params.get("lat")), Double.parseDouble(request.params.get("lon")),
                        System.currentTimeMillis()).toString()));
        server.on("api.bus.example/trip/lines", request -> TransitServer.Response.text(
                "application/json; charset=utf-8", trips(data, trips, "en".equals(request.params.get("lang"))).toString()));
    }

    static JSONObject stations(JSONObject data, String lang) throws JSONException {
        JSONArray regions = new JSONArray();
        for (int i = 0; i < data.getJSONArray("regions").length(); i++) {
            JSONObject region = data.getJSONArray("regions").getJSONObject(i);
            regions.put(new JSONObject().put("id", region.getString("id")).put("name", region.getString(lang))
                    .put("stations", region.getJSONArray("stations")));
        }
        JSONArray stations = new JSONArray();
        for (int i = 0; i < data.getJSONArray("stations").length(); i++) {
            JSONObject station = data.getJSONArray("stations").getJSONObject(i);
            stations.put(new JSONObject().put("id", String.valueOf(station.getInt("id")))
                    .put("name", station.getString(lang)).put("englishName", station.getString("en"))
                    .put("level", station.getInt("level")).put("lat", station.getDouble("lat"))
                    .put("lon", station.getDouble("lon")));
        }
        return new JSONObject().put("regions", regions).put("stations", stations);
    }

    /** The trains stopping at the station on the day, by departure; null for an unknown station. */
    static JSONObject timetable(JSONObject data, String stationId, String date, String lang) throws JSONException {
        if (!stationExists(data, stationId)) {
            return null;
        }
        List<JSONObject> rows = new ArrayList<>();
        for (TrainHandlers.Train train : TrainHandlers.trains(data)) {
            int i = indexOf(train, stationId);
            if (i < 0 || i == train.stations.size() - 1) {
                continue;
            }
            JSONObject terminal = train.stations.get(train.stations.size() - 1);
            rows.add(new JSONObject().put("trainId", train.id).put("type", train.type.getString(lang))
                    .put("color", train.type.getString("color")).put("direction", train.direction)
                    .put("destination", terminal.getString(lang))
                    .put("arrival", hhmm(train.minutes.get(i)[0])).put("departure", hhmm(train.minutes.get(i)[1])));
        }
        rows.sort((a, b) -> a.optString("departure").compareTo(b.optString("departure")));
        return new JSONObject().put("date", date).put("timetables", new JSONArray(rows));
    }

    /** One train and its stops; null for an unknown train. */
    static JSONObject info(JSONObject data, String trainId, String lang) throws JSONException {
        for (TrainHandlers.Train train : TrainHandlers.trains(data)) {
            if (!train.id.equals(trainId)) {
                continue;
            }
            JSONArray stops = new JSONArray();
            for (int i = 0; i < train.stations.size(); i++) {
                stops.put(new JSONObject().put("stationId", String.valueOf(train.stations.get(i).getInt("id")))
                        .put("stationName", train.stations.get(i).getString(lang))
                        .put("arrival", hhmm(train.minutes.get(i)[0])).put("departure", hhmm(train.minutes.get(i)[1])));
            }
            String route = train.stations.get(0).getString(lang) + " → "
                    + train.stations.get(train.stations.size() - 1).getString(lang);
            return new JSONObject().put("trainId", train.id).put("name", train.type.getString(lang) + " " + train.id)
                    .put("remark", data.getJSONObject("line").getString(lang) + " " + route).put("stops", stops);
        }
        return null;
    }

    /**
     * The trains from one station to the other on the day: leaving at or after the minute, or with
     * [arrival] arriving at or before it (the latest first then); null for an unknown station.
     */
    static JSONObject search(JSONObject data, String from, String to, String date, int minute, boolean arrival,
                             String lang, long now) throws JSONException, java.text.ParseException {
        if (!stationExists(data, from) || !stationExists(data, to)) {
            return null;
        }
        Calendar day = Calendar.getInstance();
        day.setTime(new SimpleDateFormat("yyyyMMdd", Locale.US).parse(date));
        long dayStart = day.getTimeInMillis();
        List<JSONObject> rows = new ArrayList<>();
        for (TrainHandlers.Train train : TrainHandlers.trains(data)) {
            int a = indexOf(train, from);
            int b = indexOf(train, to);
            if (a < 0 || b <= a) {
                continue;
            }
            int leave = train.minutes.get(a)[1];
            int reach = train.minutes.get(b)[0];
            if (arrival ? reach > minute : leave < minute) {
                continue;
            }
            boolean left = now >= dayStart + train.minutes.get(0)[1] * 60000L;
            int delay = left ? (Integer.parseInt(train.id) * 7 + day.get(Calendar.DAY_OF_YEAR)) % 6 : -1;
            rows.add(new JSONObject().put("trainNo", train.id).put("type", train.type.getString(lang))
                    .put("color", train.type.getString("color")).put("departure", hhmm(leave))
                    .put("arrival", hhmm(reach)).put("duration", reach - leave).put("delay", delay));
        }
        rows.sort((x, y) -> arrival ? y.optString("arrival").compareTo(x.optString("arrival"))
                : x.optString("departure").compareTo(y.optString("departure")));
        return new JSONObject().put("date", date).put("trains", new JSONArray(rows));
    }

    static JSONObject metro(JSONObject metro, boolean en) throws JSONException {
        JSONObject stations = metro.getJSONObject("stations");
        JSONArray lines = new JSONArray();
        for (int i = 0; i < metro.getJSONArray("lines").length(); i++) {
            JSONObject line = metro.getJSONArray("lines").getJSONObject(i);
            JSONArray stops = new JSONArray();
            for (int j = 0; j < line.getJSONArray("stations").length(); j++) {
                String id = line.getJSONArray("stations").getString(j);
                JSONArray station = stations.getJSONArray(id);
                stops.put(new JSONObject().put("id", id).put("name", station.getString(en ? 1 : 0))
                        .put("lon", station.getDouble(2)).put("lat", station.getDouble(3)));
            }
            lines.put(new JSONObject().put("name", line.getString("zh")).put("color", line.getString("color"))
                    .put("stations", stops));
        }
        return new JSONObject().put("lines", lines);
    }

    /** The stations within BIKE_RADIUS of the point, nearest first, at epoch millisecond now. */
    static JSONObject bikes(JSONArray stations, double lat, double lon, long now) throws JSONException {
        List<JSONObject> near = new ArrayList<>();
        for (int i = 0; i < stations.length(); i++) {
            JSONArray s = stations.getJSONArray(i);
            double metres = BusData.distance(lat, lon, s.getDouble(3), s.getDouble(2));
            if (metres <= BIKE_RADIUS) {
                int docks = s.getInt(4);
                int parked = s.getInt(5) == 1 ? BikeHandlers.parked(s.getInt(0), docks, now) : 0;
                near.add(new JSONObject().put("id", s.getInt(0)).put("name", s.getString(1)).put("lat", s.getDouble(3))
                        .put("lon", s.getDouble(2)).put("docks", docks).put("bikes", parked).put("open", s.getInt(5) == 1)
                        .put("distance", Math.round(metres)));
            }
        }
        near.sort((a, b) -> Long.compare(a.optLong("distance"), b.optLong("distance")));
        return new JSONObject().put("stations", new JSONArray(near));
    }

    static JSONObject trips(BusData data, JSONObject trips, boolean en) throws JSONException {
        JSONArray regions = new JSONArray();
        for (int i = 0; i < trips.getJSONArray("regions").length(); i++) {
            JSONObject region = trips.getJSONArray("regions").getJSONObject(i);
            JSONArray lines = new JSONArray();
            for (int j = 0; j < region.getJSONArray("lines").length(); j++) {
                JSONObject line = region.getJSONArray("lines").getJSONObject(j);
                BusData.Route route = data.route(line.getInt("route"));
                lines.put(new JSONObject().put("routeId", route.key).put("routeName", route.name)
                        .put("name", en ? line.getString("en") : route.name + " " + route.description)
                        .put("cities", String.join(",", strings(line.getJSONArray(en ? "cities_en" : "cities"))))
                        .put("firstLink", "https://files.transit.example/bustracker/info/" + route.key + ".html")
                        .put("secondLink", line.getString("ticket")).put("thirdLink", line.getString("time")));
            }
            regions.put(new JSONObject().put("name", region.getString(en ? "en" : "zh")).put("lines", lines));
        }
        return new JSONObject().put("regions", regions);
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    private static boolean stationExists(JSONObject data, String stationId) throws JSONException {
        for (int i = 0; i < data.getJSONArray("stations").length(); i++) {
            if (String.valueOf(data.getJSONArray("stations").getJSONObject(i).getInt("id")).equals(stationId)) {
                return true;
            }
        }
        return false;
    }

    private static int indexOf(TrainHandlers.Train train, String stationId) throws JSONException {
        for (int i = 0; i < train.stations.size(); i++) {
            if (String.valueOf(train.stations.get(i).getInt("id")).equals(stationId)) {
                return i;
            }
        }
        return -1;
    }

    private static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
    }

    /** Minutes after midnight as HH:mm; a train past midnight keeps counting (24:10). */
    private static String hhmm(int minutes) {
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }
}
