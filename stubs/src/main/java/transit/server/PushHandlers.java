/*
 * Part of the bus app's server stand-in (see BusAppServer): the push backend that the push
 * library (com.quatador.mobile.shadowfax) registers devices with, on api.push.example. The
 * library's setting shadowfax.endpoint points it at base() + "/api.push.example". All calls are
 * JSON POSTs; all but register name their registration in the x-rivendell-regid header, and one
 * this backend does not know is refused with 400 {"errorCode": 400001}:
 * - register {pushToken, serviceType, app, device, os, ids}: a new registration id, or the same
 *   id updated when the header names one: {"registrationId"}; a device cookie (Cookie header with
 *   B) is required, else 403 {"errorCode": 403001};
 * - associate {operation "add"|"remove", type, value, attributes}: links the registration to a
 *   user, or unlinks it;
 * - associations: {"associations": [{type, value, attributes}]};
 * - subscribe {operation "add"|"remove", topics}: {"subscriptions": [...]} after the change;
 * - subscriptions: {"subscriptions": [{"topic"}]}.
 * GET registrations lists the registrations with their push tokens (for the start and the tests).
 */
package transit.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushHandlers {
    private static final String HOST = "api.push.example/";

    private static final class Registration {
        JSONObject device;
        final List<JSONObject> associations = new ArrayList<>();
        final Set<String> topics = new LinkedHashSet<>();
    }

    private final Map<String, Registration> registrations = new LinkedHashMap<>();

    private PushHandlers() {
    }

    public static void register(TransitServer server) {
        PushHandlers push = new PushHandlers();
        server.on(HOST, push::handle);
    }

    private synchronized TransitServer.Response handle(TransitServer.Request request) throws JSONException {
        String call = request.path.substring(1);
        if (request.method.equals("GET") && call.equals("registrations")) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Registration> entry : registrations.entrySet()) {
                list.put(new JSONObject().put("registrationId", entry.getKey())
                        .put("pushToken", entry.getValue().device.optString("pushToken")));
            }
            return json(new JSONObject().put("registrations", list));
        }
        if (!request.method.equals("POST")) {
            return null;
        }
        JSONObject body = new JSONObject(new String(request.body, StandardCharsets.UTF_8));
        String id = request.headers.get("x-rivendell-regid");
        Registration registration = id == null ? null : registrations.get(id);
        if (call.equals("register")) {
            String cookie = request.headers.get("cookie");
            if (cookie == null || !cookie.matches("(.*;)?\\s*B=.*")) {
                return error(403, 403001, "no device cookie");
            }
            if (registration == null) {
                id = "reg-" + (registrations.size() + 1);
                registration = new Registration();
                registrations.put(id, registration);
            }
            registration.device = body;
            return json(new JSONObject().put("registrationId", id));
        }
        if (registration == null) {
            return error(400, 400001, "unknown registration");
        }
        switch (call) {
            case "associate":
                JSONObject association = new JSONObject().put("type", body.optString("type"))
                        .put("value", body.optString("value")).putOpt("attributes", body.optJSONObject("attributes"));
                registration.associations.removeIf(a -> a.optString("type").equals(association.optString("type"))
                        && a.optString("value").equals(association.optString("value")));
                if (!body.optString("operation").equals("remove")) {
                    registration.associations.add(association);
                }
                return json(new JSONObject());
            case "associations":
                return json(new JSONObject().put("associations", new JSONArray(registration.associations)));
            case "subscribe":
                JSONArray topics = body.getJSONArray("topics");
                for (int i = 0; i < topics.length(); i++) {
                    if (body.optString("operation").equals("remove")) {
                        registration.topics.remove(topics.getString(i));
                    } else {
                        registration.topics.add(topics.getString(i));
                    }
                }
                return json(new JSONObject().put("subscriptions", subscriptions(registration)));
            case "subscriptions":
                return json(new JSONObject().put("subscriptions", subscriptions(registration)));
            default:
                return null;
        }
    }

    private static JSONArray subscriptions(Registration registration) throws JSONException {
        JSONArray list = new JSONArray();
        for (String topic : registration.topics) {
            list.put(new JSONObject().put("topic", topic));
        }
        return list;
    }

    private static TransitServer.Response json(JSONObject json) {
        return TransitServer.Response.text("application/json; charset=utf-8", json.toString());
    }

    private static TransitServer.Response error(int status, int code, String message) throws JSONException {
        TransitServer.Response response = json(new JSONObject().put("errorCode", code).put("message", message));
        response.status = status;
        return response;
    }
}
