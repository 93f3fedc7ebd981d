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

    /**
     * A stop's estimate at epoch second now, as both apps' estimate answers give it: the seconds
     * until the next bus (-1 on a route that runs to a timetable only), the time it is due there
     * ("H:mm", on a timetable route only, else "") and that bus, every other one low-floor.
     */
    public static final class Estimate {
        public final int seconds;
        public final String time;
        public final String plate;
        public final boolean lowFloor;

        public Estimate(BusData.Route route, BusData.Path path, BusData.Stop stop, long now) {
            boolean scheduled = route.provider.equals("thb");
            int toArrival = BusData.secondsToArrival(route, stop.sequence, now);
            String at = "";
            if (scheduled) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis((now + toArrival) * 1000);
                at = String.format(Locale.US, "%d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            }
            BusData.Bus next = new BusData.Bus();
            next.route = route;
            next.path = path;
            next.departure = now + toArrival - (long) stop.sequence * BusData.HOP;
            seconds = scheduled ? -1 : toArrival;
            time = at;
            plate = next.plate();
            lowFloor = (next.departure / BusData.HEADWAY) % 2 == 1;
        }
    }

    static String estimates(BusData.Route route, long now) {
        StringBuilder xml = new StringBuilder("<r md5=\"").append(route.md5()).append("\">");
        for (BusData.Path path : route.paths) {
            for (BusData.Stop stop : path.stops) {
                Estimate estimate = new Estimate(route, path, stop, now);
                xml.append(String.format(Locale.US, "<e id=\"%d\" lon=\"%.6f\" lat=\"%.6f\" sec=\"%d\" msg=\"%s\" buf=\"\">",
                        stop.id, stop.lon, stop.lat, estimate.seconds, estimate.time));
                xml.append(String.format(Locale.US, "<b id=\"%s\" type=\"%d\" note=\"0\" full=\"0\"/>",
                        estimate.plate, estimate.lowFloor ? 1 : 0));
                xml.append("</e>");
            }
        }
        return xml.append("</r>").toString();
    }
}
