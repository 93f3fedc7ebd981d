/*
 * Part of the bus app's server stand-in (see BusAppServer): the privacy backend that the privacy
 * link screen (com.quatador.mobile.privacy.PrivacyLinkActivity) asks for the link of a privacy
 * page, on privacy.example; the setting privacy.server points it at base() + "/privacy.example".
 * POST v1/links?type=N with {guid, loginHint, brand} answers {"url"} of that page for that user
 * and brand; a request without a user (no guid) is refused with 401, an unknown type with 404.
 */
package transit.server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class PrivacyHandlers {
    /** The privacy dashboard's page of each link type, 1 to 13 (5 and 6 are not offered). */
    private static final String[] PAGES = {null, "dashboard", "consents", "personal-data", "download", null, null,
            "delete-account", "ad-choices", "cookies", "terms", "sale-opt-out", "ad-choices", "children"};

    private PrivacyHandlers() {
    }

    public static void register(TransitServer server) {
        server.on("privacy.example/v1/links", request -> {
            int type = Integer.parseInt(request.params.getOrDefault("type", "0"));
            if (!request.method.equals("POST") || type < 1 || type >= PAGES.length || PAGES[type] == null) {
                return TransitServer.Response.error(404, "no such link type");
            }
            JSONObject body = new JSONObject(new String(request.body, StandardCharsets.UTF_8));
            String guid = body.optString("guid");
            if (guid.isEmpty()) {
                return TransitServer.Response.error(401, "no user");
            }
            String url = "https://privacy.example/" + encode(body.optString("brand")) + "/" + PAGES[type]
                    + "?guid=" + encode(guid);
            return TransitServer.Response.text("application/json", new JSONObject().put("url", url).toString());
        });
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
