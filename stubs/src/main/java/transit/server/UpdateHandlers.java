/*
 * Part of the bus server stand-in (see TransitServer): the data updates the bustracker app checks
 * for (services/UpdateService), on files.transit.example/bustracker/:
 * - data/dataurl.txt: the base URL of the data files;
 * - data/dat_twn_{zh|en}.txt: the data version this stand-in holds, VERSION;
 * - data/dat_twn_{zh|en}.gz: that version's database, the zlib-compressed SQLite file that
 *   bustracker/tools/make-bus-db.py makes from BusData's routes.json (busdata/bus);
 * - data/dat_twn_{zh|en}.md5: the route list with each route's md5, zlib-compressed XML as
 *   RouteListParser reads it;
 * - routes/{key}_{zh|en}.dat: one route with its paths and stops, zlib-compressed XML as
 *   RouteParser reads it.
 * The data holds one language, served for both.
 */
package transit.server;

import java.io.IOException;
import java.util.Locale;

public final class UpdateHandlers {
    /** The data version this stand-in holds: one above the app's bundled database (version 1). */
    static final int VERSION = 2;

    private UpdateHandlers() {
    }

    public static void register(TransitServer server, BusData data) {
        server.on("files.transit.example/bustracker/data/", request -> {
            String file = request.segments()[2];
            if (file.equals("dataurl.txt")) {
                return TransitServer.Response.text("text/plain", "https://files.transit.example/bustracker/data/");
            } else if (!file.matches("dat_twn_(zh|en)\\.(txt|gz|md5)")) {
                return null;
            } else if (file.endsWith(".txt")) {
                return TransitServer.Response.text("text/plain", String.valueOf(VERSION));
            } else if (file.endsWith(".gz")) {
                return TransitServer.Response.of("application/octet-stream", database());
            }
            StringBuilder xml = new StringBuilder("<routes>");
            for (BusData.Route route : data.routes) {
                xml.append(String.format(Locale.US, "<r provider=\"%s\" md5=\"%s\" key=\"%d\" name=\"%s\"/>",
                        route.provider, route.md5(), route.key, route.name));
            }
            return TransitServer.Response.deflated("text/xml; charset=utf-8", xml.append("</routes>").toString());
        });
        server.on("files.transit.example/bustracker/routes/", request -> {
            String file = request.segments()[2];
            BusData.Route route = file.matches("\\d+_(zh|en)\\.dat")
                    ? data.route(Integer.parseInt(file.substring(0, file.indexOf('_')))) : null;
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

    private static byte[] database() throws IOException {
        return TransitServer.resource("/busdata/bus");
    }
}
