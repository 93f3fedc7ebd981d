/*
 * Part of the bus server stand-in (see TransitServer): the metro data of files.transit.example,
 * built from metro/metros.json (lines at the places of the bus data).
 * - bustracker/metros/{city}_metros_v1.zip: {city}_metros.xml, <station id zh en lon lat datas> as
 *   StationIndexParser reads it, datas holding for every other station "id,full,card,half,minutes,
 *   student" (StopTimes.getRouteTimes columns); and {city}_metros.svg, the map MetroView shows:
 *   the lines, a <circle id="s<zh>"> per station, labels in the "中文" and "英文" groups and the
 *   lines under construction in "興建中".
 * - bustracker/metros/{city}_{id}_{zh|en}.html: a station's page, its fares and the bus stops near it.
 * Fares follow the straight distance: 20 up to 5 km, 5 more for each 5 km begun after, at most 65.
 */
package transit.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MetroHandlers {
    private MetroHandlers() {
    }

    public static void register(TransitServer server, BusData data) {
        JSONObject metros = TransitServer.json("/metro/metros.json");
        server.on("files.transit.example/bustracker/metros/", request -> {
            String file = request.segments()[2];
            String city = file.substring(0, Math.max(0, file.indexOf('_')));
            if (!metros.has(city)) {
                return null;
            }
            JSONObject metro = metros.getJSONObject(city);
            if (file.equals(city + "_metros_v1.zip")) {
                return TransitServer.Response.of("application/zip", zip(city, metro));
            }
            String[] parts = file.replace(".html", "").split("_");
            if (parts.length != 3 || !metro.getJSONObject("stations").has(parts[1])) {
                return null;
            }
            return TransitServer.Response.text("text/html; charset=utf-8",
                    page(data, metro, parts[1], parts[2].equals("zh")));
        });
    }


    private static byte[] zip(String city, JSONObject metro) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(city + "_metros.xml"));
            zip.write(stationsXml(metro).getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(city + "_metros.svg"));
            zip.write(svg(metro).getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    /** {full, card, half, minutes, student} between two stations [zh, en, lon, lat]. */
    static int[] fare(JSONArray from, JSONArray to) throws JSONException {
        double km = BusData.distance(from.getDouble(3), from.getDouble(2), to.getDouble(3), to.getDouble(2)) / 1000;
        int full = Math.min(65, 20 + 5 * Math.max(0, (int) Math.ceil(km / 5) - 1));
        return new int[] {full, full * 8 / 10, full / 2, 2 + (int) Math.round(km * 2), full * 7 / 10};
    }

    private static String stationsXml(JSONObject metro) throws JSONException {
        JSONObject stations = metro.getJSONObject("stations");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><stations>");
        for (Iterator<String> ids = stations.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONArray s = stations.getJSONArray(id);
            StringBuilder datas = new StringBuilder();
            for (Iterator<String> others = stations.keys(); others.hasNext(); ) {
                String other = others.next();
                if (!other.equals(id)) {
                    int[] f = fare(s, stations.getJSONArray(other));
                    datas.append(String.format(Locale.US, "%s,%d,%d,%d,%d,%d;", other, f[0], f[1], f[2], f[3], f[4]));
                }
            }
            xml.append(String.format(Locale.US, "<station id=\"%s\" zh=\"%s\" en=\"%s\" lon=\"%.4f\" lat=\"%.4f\" datas=\"%s\"/>",
                    id, s.getString(0), s.getString(1), s.getDouble(2), s.getDouble(3), datas));
        }
        return xml.append("</stations>").toString();
    }

    private static String svg(JSONObject metro) throws JSONException {
        JSONObject stations = metro.getJSONObject("stations");
        double minLon = 999, maxLon = -999, minLat = 999, maxLat = -999;
        for (Iterator<String> ids = stations.keys(); ids.hasNext(); ) {
            JSONArray s = stations.getJSONArray(ids.next());
            minLon = Math.min(minLon, s.getDouble(2));
            maxLon = Math.max(maxLon, s.getDouble(2));
            minLat = Math.min(minLat, s.getDouble(3));
            maxLat = Math.max(maxLat, s.getDouble(3));
        }
        // 520 units for the longer side, 40 of margin around and 40 more on the right for labels.
        double k = 520 / Math.max(maxLon - minLon, maxLat - minLat);
        Projection p = new Projection(minLon, maxLat, k);
        StringBuilder svg = new StringBuilder(String.format(Locale.US,
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 %d %d\">",
                p.x(maxLon) + 80, p.y(minLat) + 40));
        JSONArray lines = metro.getJSONArray("lines");
        for (int i = 0; i < lines.length(); i++) {
            JSONArray ids = lines.getJSONObject(i).getJSONArray("stations");
            StringBuilder points = new StringBuilder();
            for (int j = 0; j < ids.length(); j++) {
                JSONArray s = stations.getJSONArray(ids.getString(j));
                points.append(p.x(s.getDouble(2))).append(',').append(p.y(s.getDouble(3))).append(' ');
            }
            svg.append(String.format("<polyline points=\"%s\" fill=\"none\" stroke=\"%s\" stroke-width=\"8\"/>",
                    points.toString().trim(), lines.getJSONObject(i).getString("color")));
        }
        svg.append("<g id=\"興建中\">");
        JSONArray building = metro.getJSONArray("building");
        for (int i = 0; i < building.length(); i++) {
            JSONArray points = building.getJSONObject(i).getJSONArray("points");
            StringBuilder path = new StringBuilder();
            for (int j = 0; j < points.length(); j++) {
                JSONArray point = points.getJSONArray(j);
                path.append(j == 0 ? "M" : " L").append(p.x(point.getDouble(0))).append(' ').append(p.y(point.getDouble(1)));
            }
            svg.append(String.format("<path d=\"%s\" fill=\"none\" stroke=\"%s\" stroke-width=\"6\"/>",
                    path, building.getJSONObject(i).getString("color")));
        }
        svg.append("</g>");
        StringBuilder zh = new StringBuilder("<g id=\"中文\">");
        StringBuilder en = new StringBuilder("<g id=\"英文\">");
        for (Iterator<String> ids = stations.keys(); ids.hasNext(); ) {
            JSONArray s = stations.getJSONArray(ids.next());
            int x = p.x(s.getDouble(2));
            int y = p.y(s.getDouble(3));
            svg.append(String.format("<circle id=\"s%s\" cx=\"%d\" cy=\"%d\" r=\"12\" fill=\"#FFFFFF\" stroke=\"#333333\" stroke-width=\"3\"/>",
                    s.getString(0).replace("/", "_x2F_"), x, y));
            String label = "<text x=\"%d\" y=\"%d\" font-size=\"14\" fill=\"#000000\">%s</text>";
            zh.append(String.format(label, x + 16, y - 8, s.getString(0)));
            en.append(String.format(label, x + 16, y - 8, s.getString(1)));
        }
        return svg.append(zh).append("</g>").append(en).append("</g></svg>").toString();
    }

    private static final class Projection {
        final double minLon, maxLat, k;

        Projection(double minLon, double maxLat, double k) {
            this.minLon = minLon;
            this.maxLat = maxLat;
            this.k = k;
        }

        int x(double lon) {
            return 40 + (int) Math.round((lon - minLon) * k);
        }

        int y(double lat) {
            return 40 + (int) Math.round((maxLat - lat) * k);
        }
    }

    private static String page(BusData data, JSONObject metro, String id, boolean zh) throws JSONException {
        JSONObject stations = metro.getJSONObject("stations");
        JSONArray s = stations.getJSONArray(id);
        int name = zh ? 0 : 1;
        StringBuilder html = new StringBuilder(String.format("<html><head><meta charset=\"utf-8\"></head><body><h2>%s (%s)</h2><table>",
                s.getString(name), id));
        html.append(zh ? "<tr><th>目的地</th><th>全票</th><th>電子票證</th><th>半票</th><th>分鐘</th></tr>"
                : "<tr><th>To</th><th>Full</th><th>Card</th><th>Half</th><th>Minutes</th></tr>");
        for (Iterator<String> others = stations.keys(); others.hasNext(); ) {
            String other = others.next();
            if (!other.equals(id)) {
                int[] f = fare(s, stations.getJSONArray(other));
                html.append(String.format(Locale.US, "<tr><td>%s</td><td>%d</td><td>%d</td><td>%d</td><td>%d</td></tr>",
                        stations.getJSONArray(other).getString(name), f[0], f[1], f[2], f[3]));
            }
        }
        html.append("</table><h3>").append(zh ? "附近公車" : "Buses nearby").append("</h3><ul>");
        for (BusData.Route route : data.routes) {
            for (BusData.Path path : route.paths) {
                for (BusData.Stop stop : path.stops) {
                    double metres = BusData.distance(s.getDouble(3), s.getDouble(2), stop.lat, stop.lon);
                    if (metres < 600) {
                        html.append(String.format(Locale.US, "<li>%s %s: %s (%d m)</li>", route.name, path.name, stop.name, Math.round(metres)));
                    }
                }
            }
        }
        return html.append("</ul></body></html>").toString();
    }
}
