/*
 * Parses an account-key push from JSON text. fromJson wraps the text in a JSONObject, and the
 * private constructor reads every field once into final fields.
 */
package com.quatador.mobile.platform.phoenix.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data of an account-key push: the account (guid), when the server sent it (seconds), the
 * request's page, the path its ack goes to and the text to show.
 */
final class PushPayload {
    final String guid;
    final long time;
    final String path;
    final String ackPath;
    final String message;

    private PushPayload(JSONObject json) throws JSONException {
        // guid and time are required: getString and getLong throw JSONException when the key is
        // missing, so fromJson fails instead of returning a partial payload.
        guid = json.getString("guid");
        time = json.getLong("time");
        // optString gives an empty string, not null, when the key is absent.
        path = json.optString("path");
        ackPath = json.optString("ackPath");
        message = json.optString("message");
    }

    static PushPayload fromJson(String json) throws JSONException {
        return new PushPayload(new JSONObject(json));
    }

    long getTime() {
        return time;
    }
}
