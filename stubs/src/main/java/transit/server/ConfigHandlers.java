/*
 * Part of the bus app's server stand-in (see BusAppServer): the config server of the config SDK
 * (com.yahoo.android.yconfig), on config.example; the setting yconfig.server points it at base() +
 * "/config.example". GET v1/config?app=APP&guid=USER answers the app's config in the SDK's JSON:
 * its feature values, its experiments with their buckets and each bucket's values, and the user's
 * bucket of each experiment (picked from a hash of the user and the experiment, so the same user
 * keeps it). The answer's ETag is the hash of its body; a request whose If-None-Match names it gets
 * 304 with no body. An app it holds no config for gets 404.
 */
package transit.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConfigHandlers {
    /** The bus app's features and experiments. */
    private static final String BUS_APP = "com.quatador.mobile.client.android.abu.bus";

    private ConfigHandlers() {
    }

    public static void register(TransitServer server) {
        server.on("config.example/v1/config", request -> {
            if (!BUS_APP.equals(request.params.get("app"))) {
                return null;
            }
            JSONObject features = new JSONObject().put("route_map_v2", true).put("arrival_alarm_minutes", 5);
            JSONObject experiments = new JSONObject()
                    .put("dashboard_color", new JSONObject().put("buckets", new JSONArray().put("control").put("blue"))
                            .put("variants", new JSONObject().put("control", new JSONObject().put("accent", "#00897B"))
                                    .put("blue", new JSONObject().put("accent", "#1E88E5"))))
                    .put("search_keypad", new JSONObject().put("buckets", new JSONArray().put("numbers").put("letters").put("both")));
            String guid = request.params.getOrDefault("guid", "");
            JSONObject assignments = new JSONObject();
            for (Iterator<String> ids = experiments.keys(); ids.hasNext(); ) {
                String id = ids.next();
                JSONArray buckets = experiments.getJSONObject(id).getJSONArray("buckets");
                assignments.put(id, buckets.getString(Math.floorMod((guid + "/" + id).hashCode(), buckets.length())));
            }
            String body = new JSONObject().put("changeIndex", "1").put("features", features)
                    .put("experiments", experiments).put("assignments", assignments).toString();
            String etag = "\"" + hash(body) + "\"";
            TransitServer.Response response = etag.equals(request.headers.get("if-none-match"))
                    ? TransitServer.Response.of(null, new byte[0])
                    : TransitServer.Response.text("application/json", body);
            if (response.body.length == 0) {
                response.status = 304;
            }
            response.headers.put("ETag", etag);
            return response;
        });
    }

    private static String hash(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
