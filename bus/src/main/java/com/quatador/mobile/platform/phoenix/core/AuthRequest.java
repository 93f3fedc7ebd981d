/*
 * Builder collects the acknowledgement's fields, and toJson turns them into the request body.
 * onSuccess and onError then report the outcome to Telemetry; the success event carries the
 * install guid and the expired flag.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The ack of an account-key request: whether it came too late, the device, when, the channel's state. */
class AuthRequest {
    private final Context context;
    private final String guid;
    private final Builder builder;

    AuthRequest(Context context, String guid, Builder builder) {
        this.context = context;
        this.guid = guid;
        this.builder = builder;
    }

    String toJson() {
        try {
            // expired and timestamp are always written, with false and 0 when unset; put and
            // putOpt both leave out a null string or filter.
            return new JSONObject().put("expired", builder.expired).put("device_info", builder.deviceInfo)
                    .put("device_id", builder.deviceId).put("timestamp", builder.timestamp)
                    .putOpt("filter", builder.filter).toString();
        } catch (JSONException e) {
            // put declares JSONException, but it only raises it for a null name or a non-finite
            // number, neither of which occurs here, so it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    void onSuccess() {
        Telemetry.getInstance().logEvent("phnx_account_key_ack_success", params());
    }

    void onError(ApiException e) {
        // The failure event carries the HTTP status and the server's text instead of the guid and
        // expired flag.
        Telemetry.getInstance().logWithCode("phnx_account_key_ack_failure", e.statusCode, e.errorMessage);
    }

    private Map<String, Object> params() {
        Map<String, Object> params = new HashMap<>();
        params.put("guid", guid);
        params.put("expired", builder.expired);
        return params;
    }

    /**
     * Each setter returns the builder for chaining, and the AuthRequest reads these fields
     * directly rather than copying them.
     */
    static class Builder {
        boolean expired;
        String deviceInfo;
        String deviceId;
        long timestamp;
        JSONObject filter;

        Builder setExpired(boolean expired) {
            this.expired = expired;
            return this;
        }

        Builder setDeviceInfo(String deviceInfo) {
            this.deviceInfo = deviceInfo;
            return this;
        }

        Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        Builder setFilter(JSONObject filter) {
            this.filter = filter;
            return this;
        }
    }
}
