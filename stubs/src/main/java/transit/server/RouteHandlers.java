/*
 * Part of the bus server stand-in (see TransitServer): a route's content,
 * files.transit.example/bustracker/routes/{routeKey}_{zh|en}.dat, zlib-compressed XML as
 * RouteParser reads it: <root md5> <r prov key id nm desc cate seq> <p id nm> <s id nm seq lon lat>,
 * from BusData. The data holds one language, so both names give the same content.
 */
package transit.server;

import java.util.Locale;

public final class RouteHandlers {
    private RouteHandlers() {
    }

    public static void register(TransitServer server, BusData data) {
        server.on("files.transit.example/bustracker/routes/", request -> {
            String file = request.segments()[2];
            if (!file.matches("\\d+_(zh|en)\\.dat")) {
                return null;
            }
            BusData.Route route = data.route(Integer.parseInt(file.substring(0, file.indexOf('_'))));
            return route == null ? null : TransitServer.Response.deflated("text/xml; charset=utf-8", route(route));
        });
    }

    static String route(BusData.Route route) {
        StringBuilder xml = new StringBuilder("<root md5=\"").append(route.md5()).append("\">");
        xml.append(String.format(Locale.US, "<r prov=\"%s\" key=\"%d\" id=\"%d\" nm=\"%s\" desc=\"%s\" cate=\"%s\" seq=\"%d\">",
                route.provider, route.key, route.id, route.name, route.description, route.category, route.sequence));
        for (BusData.Path path : route.paths) {
            xml.append(String.format(Locale.US, "<p id=\"%d\" nm=\"%s\">", path.id, path.name));
            for (BusData.Stop stop : path.stops) {
                xml.append(String.format(Locale.US, "<s id=\"%d\" nm=\"%s\" seq=\"%d\" lon=\"%.6f\" lat=\"%.6f\"/>",
                        stop.id, stop.name, stop.sequence, stop.lon, stop.lat));
            }
            xml.append("</p>");
        }
        return xml.append("</r></root>").toString();
    }
}
