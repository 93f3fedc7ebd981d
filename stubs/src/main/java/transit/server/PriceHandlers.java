/*
 * Part of the bus server stand-in (see TransitServer): the fare data of the bustracker app's fare
 * tool, built from BusData's routes (the first path of each).
 * - downloads.example/data/prices/{prefix}.zip: a zlib-compressed SQLite file (made with
 *   sqlite-jdbc), table routes(routeId, routeName, description, category, stops, prices), as
 *   PriceActivity reads it: stops "a,b,c," and prices the zlib-compressed big-endian shorts
 *   (full, half, card, card half) of every departure stop to every stop.
 * - 117.56.10.196/ibus/TicketPrice.aspx: the fare web page the tool's menu opens, the fares from
 *   each route's first stop.
 * Fares follow the distance along the path: 20 for the first 5 km, 5 more for each further 5 km
 * begun; the card rides the first 10 km free and pays 20 less after; a stop before the departure
 * is not passed (-2).
 */
package transit.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Locale;
import java.util.zip.DeflaterOutputStream;

public final class PriceHandlers {
    private PriceHandlers() {
    }

    public static void register(TransitServer server, BusData data) {
        server.on("downloads.example/data/prices/", request ->
                request.path.endsWith(".zip") ? TransitServer.Response.of("application/octet-stream", deflate(database(data))) : null);
        server.on("117.56.10.196/ibus/TicketPrice.aspx", request -> {
            StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
            for (BusData.Route route : data.routes) {
                BusData.Path path = route.paths.get(0);
                html.append(String.format("<h3>%s %s</h3><table>", route.name, path.name));
                for (int j = 0; j < path.stops.size(); j++) {
                    int[] fare = fare(path, 0, j);
                    html.append(String.format(Locale.US, "<tr><td>%s</td><td>%d</td><td>%d</td></tr>", path.stops.get(j).name, fare[0], fare[2]));
                }
                html.append("</table>");
            }
            return TransitServer.Response.text("text/html; charset=utf-8", html.append("</body></html>").toString());
        });
    }

    /** {full, half, card, card half} from the stop at index from to the one at index to. */
    static int[] fare(BusData.Path path, int from, int to) {
        if (to < from) {
            return new int[] {-2, -2, -2, -2};
        }
        double km = 0;
        for (int i = from + 1; i <= to; i++) {
            BusData.Stop a = path.stops.get(i - 1), b = path.stops.get(i);
            km += BusData.distance(a.lat, a.lon, b.lat, b.lon) / 1000;
        }
        int full = 20 + 5 * (int) (km / 5);
        int card = km <= 10 ? 0 : full - 20;
        return new int[] {full, (full + 1) / 2, card, (card + 1) / 2};
    }

    private static byte[] database(BusData data) throws Exception {
        File file = File.createTempFile("prices", ".sqlite");
        try {
            // Registered through the caller's class loader, which DriverManager requires.
            Class.forName("org.sqlite.JDBC");
            try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath())) {
                try (Statement create = db.createStatement()) {
                    create.execute("create table routes(routeId text, routeName text, description text, category text, stops text, prices blob)");
                }
                PreparedStatement insert = db.prepareStatement("insert into routes values(?,?,?,?,?,?)");
                for (BusData.Route route : data.routes) {
                    BusData.Path path = route.paths.get(0);
                    StringBuilder stops = new StringBuilder();
                    ByteArrayOutputStream prices = new ByteArrayOutputStream();
                    try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(prices))) {
                        for (int i = 0; i < path.stops.size(); i++) {
                            stops.append(path.stops.get(i).name).append(',');
                            for (int j = 0; j < path.stops.size(); j++) {
                                for (int price : fare(path, i, j)) {
                                    out.writeShort(price);
                                }
                            }
                        }
                    }
                    // The range spinner groups routes by hundreds; a name that is no number has none.
                    String category = route.name.matches("\\d+") ? Integer.toString(Integer.parseInt(route.name) / 100) : "";
                    insert.setString(1, Integer.toString(route.key));
                    insert.setString(2, route.name);
                    insert.setString(3, route.description);
                    insert.setString(4, category);
                    insert.setString(5, stops.toString());
                    insert.setBytes(6, prices.toByteArray());
                    insert.executeUpdate();
                }
            }
            return Files.readAllBytes(file.toPath());
        } finally {
            file.delete();
        }
    }

    private static byte[] deflate(byte[] bytes) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream zip = new DeflaterOutputStream(out)) {
            zip.write(bytes);
        }
        return out.toByteArray();
    }
}
