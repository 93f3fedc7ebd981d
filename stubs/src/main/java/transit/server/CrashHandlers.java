/*
 * Part of the bus app's server stand-in (see BusAppServer): the crash-report endpoint of the
 * libraries' crash manager (YCrashManager). Its config's base URLs point at base() +
 * "/crashes.reporting.example/" and "/exceptions.reporting.example/":
 * - POST api/v1/crash/{appId} (fatal reports) and api/v1/hx/{appId} (handled exceptions) take one
 *   JSON report each; a body that is no JSON object is refused with 400;
 * - GET on the same paths lists the reports taken for that app, oldest first.
 */
package transit.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CrashHandlers {
    private CrashHandlers() {
    }

    public static void register(TransitServer server) {
        server.on("crashes.reporting.example/api/v1/crash/", new Store());
        server.on("exceptions.reporting.example/api/v1/hx/", new Store());
    }

    private static final class Store implements TransitServer.Handler {
        private final Map<String, List<JSONObject>> reports = new LinkedHashMap<>();

        @Override
        public synchronized TransitServer.Response handle(TransitServer.Request request) {
            String[] segments = request.segments();
            if (segments.length != 4) {
                return null;
            }
            List<JSONObject> appReports = reports.computeIfAbsent(segments[3], app -> new ArrayList<>());
            if (request.method.equals("GET")) {
                return TransitServer.Response.text("application/json", new JSONArray(appReports).toString());
            }
            try {
                appReports.add(new JSONObject(new String(request.body, StandardCharsets.UTF_8)));
            } catch (JSONException e) {
                return TransitServer.Response.error(400, "not a report: " + e.getMessage());
            }
            return TransitServer.Response.text("application/json", "{\"status\":\"ok\"}");
        }
    }
}
