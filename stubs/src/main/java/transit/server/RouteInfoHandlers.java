/*
 * Part of the bus server stand-in (see TransitServer): a route's info page,
 * files.transit.example/bustracker/info/{routeKey}.html, that the bustracker app shows in its
 * WebActivity: the route's name, ends and provider, how often its buses run (BusData's timetable)
 * and the stops of each of its paths with the minutes from the first.
 */
package transit.server;

import java.util.Locale;

public final class RouteInfoHandlers {
    private RouteInfoHandlers() {
    }

    public static void register(TransitServer server, BusData data) {
        server.on("files.transit.example/bustracker/info/", request -> {
            BusData.Route route = data.route(Integer.parseInt(request.segments()[2].replace(".html", "")));
            return route == null ? null : TransitServer.Response.text("text/html; charset=utf-8", page(route));
        });
    }

    static String page(BusData.Route route) {
        StringBuilder html = new StringBuilder(String.format(Locale.US,
                "<html><head><meta charset=\"utf-8\"></head><body><h2>%s</h2><p>%s · %s · %s</p><p>每 %d 分鐘一班 · Every %d min</p>",
                route.name, route.description, route.category, route.provider, BusData.HEADWAY / 60, BusData.HEADWAY / 60));
        for (BusData.Path path : route.paths) {
            html.append("<h3>").append(path.name).append("</h3><ol>");
            for (BusData.Stop stop : path.stops) {
                html.append(String.format(Locale.US, "<li>%s (+%d min)</li>", stop.name, stop.sequence * BusData.HOP / 60));
            }
            html.append("</ol>");
        }
        return html.append("</body></html>").toString();
    }
}
