/*
 * Part of the bus server stand-in (see TransitServer): where a bus is,
 * busserver.transit.example/api/bus/{plate}, zlib-compressed XML as BusParser reads it:
 * <r><b bid key rid rzh pid pzh sid szh lon lat/></r>, the bus with that plate among those that
 * BusData's timetable has running now, with the last stop it reached. A bus not running now gives
 * an <r/> with no <b>.
 */
package transit.server;

import java.util.Locale;

public final class BusHandlers {
    private BusHandlers() {
    }

    public static void register(TransitServer server, BusData data) {
        server.on("busserver.transit.example/api/bus/", request ->
                TransitServer.Response.deflated("text/xml; charset=utf-8",
                        bus(data, request.segments()[2], System.currentTimeMillis() / 1000)));
    }

    static String bus(BusData data, String plate, long now) {
        StringBuilder xml = new StringBuilder("<r>");
        BusData.Bus bus = data.bus(plate, now);
        if (bus != null) {
            BusData.Route route = bus.route;
            BusData.Path path = bus.path;
            BusData.Stop stop = path.stops.get(bus.stopIndex);
            xml.append(String.format(Locale.US, "<b bid=\"%s\" key=\"%d\" rid=\"%d\" rzh=\"%s\" pid=\"%d\" pzh=\"%s\" sid=\"%d\" szh=\"%s\" lon=\"%.6f\" lat=\"%.6f\"/>",
                    plate, route.key, route.id, route.name, path.id, path.name, stop.id, stop.name, bus.lon, bus.lat));
        }
        return xml.append("</r>").toString();
    }
}
