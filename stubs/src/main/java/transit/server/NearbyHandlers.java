/*
 * Part of the bus server stand-in (see TransitServer): the location answers of
 * busapi.transit.example, gzip-compressed XML computed from BusData and the point asked
 * (longitude first, as the app sends it):
 * - api/v4/nearby/{time}/{lang}/{lon}/{lat}: the stops within RADIUS metres, one <location name
 *   lon lat> per stop name at the mean position of its stops there, holding a <route routeKey
 *   routeName> for each route through them (LocationRouteParser);
 * - api/v4/passby/{time}/{lang}/{stopName}/{lon}/{lat}: the stops of that name within RADIUS,
 *   one <location> holding a <stop provider routeKey routeName pathId pathName stopId stopName>
 *   for each (LocationStopParser); an unknown name gives no location;
 * - api/v4/directions/{time}/{lang}/{lon}/{lat}/{destLon}/{destLat}: for each stop name near the
 *   destination a <des>, holding for each stop name near the departure a <dep> with an
 *   <option span><stop .../></option> for each path that runs from the departure stop to the
 *   destination stop, span being the number of stops between (RouteDetailParser).
 */
package transit.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class NearbyHandlers {
    /** Metres around the point asked within which a stop counts as near. */
    public static final double RADIUS = 500;

    private NearbyHandlers() {
    }

    public static void register(TransitServer server, BusData data) {
        server.on("busapi.transit.example/api/v4/nearby/", request -> {
            String[] s = request.segments();
            return xml(nearby(data, Double.parseDouble(s[5]), Double.parseDouble(s[6])));
        });
        server.on("busapi.transit.example/api/v4/passby/", request -> {
            String[] s = request.segments();
            return xml(passby(data, s[5], Double.parseDouble(s[6]), Double.parseDouble(s[7])));
        });
        server.on("busapi.transit.example/api/v4/directions/", request -> {
            String[] s = request.segments();
            return xml(directions(data, Double.parseDouble(s[5]), Double.parseDouble(s[6]),
                    Double.parseDouble(s[7]), Double.parseDouble(s[8])));
        });
    }

    private static TransitServer.Response xml(String text) throws java.io.IOException {
        return TransitServer.Response.gzipped("text/xml; charset=utf-8", text);
    }

    /** A stop of a path near the point, with its route and path. */
    static final class Near {
        BusData.Route route;
        BusData.Path path;
        BusData.Stop stop;
    }

    /** The stops near the point, grouped by stop name in the order first met. */
    static Map<String, List<Near>> near(BusData data, double lon, double lat) {
        Map<String, List<Near>> groups = new LinkedHashMap<>();
        for (BusData.Route route : data.routes) {
            for (BusData.Path path : route.paths) {
                for (BusData.Stop stop : path.stops) {
                    if (BusData.distance(lat, lon, stop.lat, stop.lon) <= RADIUS) {
                        Near near = new Near();
                        near.route = route;
                        near.path = path;
                        near.stop = stop;
                        groups.computeIfAbsent(stop.name, k -> new ArrayList<>()).add(near);
                    }
                }
            }
        }
        return groups;
    }

    /** name="..." lon="..." lat="..." of a group, at the mean position of its stops. */
    private static String place(String name, List<Near> stops) {
        double[] mean = mean(stops);
        return String.format(Locale.US, "name=\"%s\" lon=\"%.6f\" lat=\"%.6f\"", name, mean[1], mean[0]);
    }

    /** {lat, lon} at the mean position of the stops. */
    static double[] mean(List<Near> stops) {
        double lon = 0;
        double lat = 0;
        for (Near near : stops) {
            lon += near.stop.lon;
            lat += near.stop.lat;
        }
        return new double[] {lat / stops.size(), lon / stops.size()};
    }

    private static String stop(Near near) {
        return String.format(Locale.US, "<stop provider=\"%s\" routeKey=\"%d\" routeName=\"%s\" pathId=\"%d\" "
                + "pathName=\"%s\" stopId=\"%d\" stopName=\"%s\"/>", near.route.provider, near.route.key,
                near.route.name, near.path.id, near.path.name, near.stop.id, near.stop.name);
    }

    static String nearby(BusData data, double lon, double lat) {
        StringBuilder xml = new StringBuilder("<r>");
        for (Map.Entry<String, List<Near>> group : near(data, lon, lat).entrySet()) {
            xml.append("<location ").append(place(group.getKey(), group.getValue())).append('>');
            List<BusData.Route> routes = new ArrayList<>();
            for (Near near : group.getValue()) {
                if (!routes.contains(near.route)) {
                    routes.add(near.route);
                    xml.append(String.format(Locale.US, "<route routeKey=\"%d\" routeName=\"%s\"/>",
                            near.route.key, near.route.name));
                }
            }
            xml.append("</location>");
        }
        return xml.append("</r>").toString();
    }

    static String passby(BusData data, String stopName, double lon, double lat) {
        StringBuilder xml = new StringBuilder("<r>");
        List<Near> stops = near(data, lon, lat).get(stopName);
        if (stops != null) {
            xml.append("<location ").append(place(stopName, stops)).append('>');
            for (Near near : stops) {
                xml.append(stop(near));
            }
            xml.append("</location>");
        }
        return xml.append("</r>").toString();
    }

    static String directions(BusData data, double lon, double lat, double destLon, double destLat) {
        Map<String, List<Near>> departures = near(data, lon, lat);
        StringBuilder xml = new StringBuilder("<r>");
        for (Map.Entry<String, List<Near>> destination : near(data, destLon, destLat).entrySet()) {
            StringBuilder des = new StringBuilder();
            for (Map.Entry<String, List<Near>> departure : departures.entrySet()) {
                StringBuilder dep = new StringBuilder();
                for (Near from : departure.getValue()) {
                    for (Near to : destination.getValue()) {
                        if (to.path == from.path && to.stop.sequence > from.stop.sequence) {
                            dep.append("<option span=\"").append(to.stop.sequence - from.stop.sequence)
                                    .append("\">").append(stop(from)).append("</option>");
                        }
                    }
                }
                if (dep.length() > 0) {
                    des.append("<dep ").append(place(departure.getKey(), departure.getValue())).append('>')
                            .append(dep).append("</dep>");
                }
            }
            if (des.length() > 0) {
                xml.append("<des ").append(place(destination.getKey(), destination.getValue())).append('>')
                        .append(des).append("</des>");
            }
        }
        return xml.append("</r>").toString();
    }
}
