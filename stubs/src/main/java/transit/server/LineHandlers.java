/*
 * Part of the bus server stand-in (see TransitServer): a route's line shapes,
 * files.transit.example/bustracker/line/{routeKey}.line, zlib-compressed XML as ShapeParser reads
 * it: <lines> with a <line path coords> per path, coords being the path's stops in order as an
 * encoded polyline (Google's polyline algorithm, latitude first, 1e-5 degrees).
 */
package transit.server;

import java.util.ArrayList;
import java.util.List;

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
            List<double[]> points = new ArrayList<>();
            for (BusData.Stop stop : route.paths.get(i).stops) {
                points.add(new double[] {stop.lat, stop.lon});
            }
            xml.append("<line path=\"").append(i).append("\" coords=\"")
                    .append(GoogleHandlers.encode(points))
                    .append("\"/>");
        }
        return xml.append("</lines>").toString();
    }
}
