/*
 * Part of the bus server stand-in (see TransitServer): a route's line shapes,
 * files.transit.example/bustracker/line/{routeKey}.line, zlib-compressed XML as ShapeParser reads
 * it: <lines> with a <line path coords> per path, coords being the path's stops in order as an
 * encoded polyline (Google's polyline algorithm, latitude first, 1e-5 degrees).
 */
package transit.server;

public final class LineHandlers {
    private LineHandlers() {
    }

    public static void register(TransitServer server, BusData data) {
        server.on("files.transit.example/bustracker/line/", request -> {
            String file = request.segments()[2];
            if (!file.matches("\\d+\\.line")) {
                return null;
            }
            BusData.Route route = data.route(Integer.parseInt(file.substring(0, file.indexOf('.'))));
            return route == null ? null : TransitServer.Response.deflated("text/xml; charset=utf-8", lines(route));
        });
    }

    static String lines(BusData.Route route) {
        StringBuilder xml = new StringBuilder("<lines>");
        for (int i = 0; i < route.paths.size(); i++) {
            StringBuilder coords = new StringBuilder();
            long lastLat = 0;
            long lastLon = 0;
            for (BusData.Stop stop : route.paths.get(i).stops) {
                long lat = Math.round(stop.lat * 1e5);
                long lon = Math.round(stop.lon * 1e5);
                encode(lat - lastLat, coords);
                encode(lon - lastLon, coords);
                lastLat = lat;
                lastLon = lon;
            }
            xml.append("<line path=\"").append(i).append("\" coords=\"")
                    .append(coords)
                    .append("\"/>");
        }
        return xml.append("</lines>").toString();
    }

    /** One signed value of the polyline algorithm: zigzag, then 5-bit chunks from the low end, each + 63. */
    private static void encode(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
