/*
 * Part of the bus app's server stand-in (see BusAppServer): the analytics endpoint that the
 * analytics SDK (com.yahoo.uda.yi13n) uploads its batches to, on analytics-query.example. The SDK
 * only speaks HTTPS: the start and the tests run this server with TransitServer.startHttps as well
 * and point the app's setting bus.analytics.server at "127.0.0.1:PORT/analytics-query.example" of
 * that base, and bus.analytics.certificate at the stand-in's certificate (TransitServer.certificate).
 * - POST v1/public/yql takes a form whose q is INSERT INTO data.track2 (trackdata) VALUES ('B64'),
 *   B64 being a gzip-compressed JSON batch {"r": [events], "bp": {batch params}}; the batch is
 *   recorded and {"query": {"count": 1}} answered; anything else is refused with 400;
 * - GET on the same path lists the batches taken, oldest first.
 */
package transit.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AnalyticsHandlers {
    private static final Pattern INSERT = Pattern.compile("INSERT INTO data\\.track2 \\(trackdata\\) VALUES \\('([^']*)'\\)");

    private AnalyticsHandlers() {
    }

    public static void register(TransitServer server) {
        JSONArray batches = new JSONArray();
        server.on("analytics-query.example/v1/public/yql", request -> {
            synchronized (batches) {
                if (request.method.equals("GET")) {
                    return TransitServer.Response.text("application/json", batches.toString());
                }
                String form = new String(request.body, StandardCharsets.UTF_8);
                String query = form.startsWith("q=") ? URLDecoder.decode(form.substring(2), "UTF-8") : "";
                Matcher insert = INSERT.matcher(query);
                if (!request.method.equals("POST") || !insert.matches()) {
                    return TransitServer.Response.error(400, "not a batch insert");
                }
                byte[] zipped = Base64.getMimeDecoder().decode(insert.group(1));
                ByteArrayOutputStream json = new ByteArrayOutputStream();
                try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        json.write(buffer, 0, n);
                    }
                }
                batches.put(new JSONObject(new String(json.toByteArray(), StandardCharsets.UTF_8)));
                return TransitServer.Response.text("application/json", new JSONObject().put("query", new JSONObject().put("count", 1)).toString());
            }
        });
    }
}
