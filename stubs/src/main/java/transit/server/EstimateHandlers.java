/*
 * Part of the bus server stand-in (see TransitServer): a route's live estimates,
 * busserver.transit.example/api/route/{routeKey}, zlib-compressed XML as StopStatusParser reads
 * it: <r md5> then, for every stop of every path, <e id lon lat sec msg buf> with a <b> for the
 * bus due there next. The times follow BusData's timetable; intercity routes (provider "thb") run
 * to a timetable only, so they give no countdown (sec -1) but the next departure time in msg.
 */
package transit.server;

import java.util.Calendar;
import java.util.Locale;

public final class EstimateHandlers {
    private EstimateHandlers() {
    }

    public static void register(TransitServer server, BusData data) {
        server.on("busserver.transit.example/api/route/", request -> {
            BusData.Route route = data.route(Integer.parseInt(request.segments()[2]));
            if (route == null) {
                return null;
            }
            TransitServer.Response response = TransitServer.Response.deflated("text/xml; charset=utf-8",
                    estimates(route, System.currentTimeMillis() / 1000));
            // The estimates are made now: RouteTracker counts Date minus Last-Modified as the delay.
            response.lastModified = System.currentTimeMillis();
            return response;
        });
    }

    static String estimates(BusData.Route route, long now) {
        boolean scheduled = route.provider.equals("thb");
        StringBuilder xml = new StringBuilder("<r md5=\"").append(route.md5()).append("\">");
        for (BusData.Path path : route.paths) {
            for (BusData.Stop stop : path.stops) {
                int seconds = BusData.secondsToArrival(route, stop.sequence, now);
                String time = "";
                if (scheduled) {
                    Calendar at = Calendar.getInstance();
                    at.setTimeInMillis((now + seconds) * 1000);
                    time = String.format(Locale.US, "%d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
                }
                xml.append(String.format(Locale.US, "<e id=\"%d\" lon=\"%.6f\" lat=\"%.6f\" sec=\"%d\" msg=\"%s\" buf=\"\">",
                        stop.id, stop.lon, stop.lat, scheduled ? -1 : seconds, time));
                BusData.Bus next = new BusData.Bus();
                next.route = route;
                next.path = path;
                next.departure = now + seconds - (long) stop.sequence * BusData.HOP;
                // Every other departure is a low-floor bus.
                xml.append(String.format(Locale.US, "<b id=\"%s\" type=\"%d\" note=\"0\" full=\"0\"/>",
                        next.plate(), (next.departure / BusData.HEADWAY) % 2));
                xml.append("</e>");
            }
        }
        return xml.append("</r>").toString();
    }
}
