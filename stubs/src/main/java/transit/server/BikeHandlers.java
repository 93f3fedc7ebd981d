/*
 * Part of the bus server stand-in (see TransitServer): the bike stations of
 * busserver.transit.example/busserver/bike_{tcc|tpe|twn}.xml from bike/stations.json, as
 * zlib-compressed XML that BikeActivity's StationParser reads: <station id name lon lat open total
 * occupied time>. The bikes parked at a station drift over the day with the clock: from a tenth to
 * nine tenths of its docks, each station at a phase of its own; the time is the answer's.
 */
package transit.server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BikeHandlers {
    private BikeHandlers() {
    }

    public static void register(TransitServer server, BusData data) {
        JSONObject bikes = TransitServer.json("/bike/stations.json");
        server.on("busserver.transit.example/busserver/bike_", request -> TransitServer.Response.deflated(
                "text/xml; charset=utf-8", stations(bikes.getJSONArray("stations"), System.currentTimeMillis())));
    }

    /** The bikes parked at a station of that many docks and id at epoch millisecond now. */
    static int parked(int id, int docks, long now) {
        double day = (now / 1000 % 86400) / 86400.0 + id * 0.137;
        return (int) Math.round(docks * (0.5 + 0.4 * Math.sin(2 * Math.PI * day)));
    }

    static String stations(JSONArray stations, long now) throws JSONException {
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(now));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><stations>");
        for (int i = 0; i < stations.length(); i++) {
            JSONArray s = stations.getJSONArray(i);
            xml.append(String.format(Locale.US, "<station id=\"%d\" name=\"%s\" lon=\"%.4f\" lat=\"%.4f\" open=\"%d\" total=\"%d\" occupied=\"%d\" time=\"%s\"/>",
                    s.getInt(0), s.getString(1), s.getDouble(2), s.getDouble(3), s.getInt(5), s.getInt(4),
                    parked(s.getInt(0), s.getInt(4), now), time));
        }
        return xml.append("</stations>").toString();
    }
}
