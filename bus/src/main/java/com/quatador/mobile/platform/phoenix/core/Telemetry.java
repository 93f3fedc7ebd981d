/*
 * One shared instance writes events to the Android log at info level and errors at warning level,
 * under one tag. The other methods pass through to these two.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/** The library's events and errors; they go to the app log (no analytics library in this build). */
public class Telemetry {
    private static final String TAG = "PhoenixTelemetry";
    private static final Telemetry INSTANCE = new Telemetry();

    public static Telemetry getInstance() {
        return INSTANCE;
    }

    /** The given params (a copy) with the launch origin as p_origin. */
    public static Map<String, Object> buildParams(Map<String, Object> params, String origin) {
        // A null map gives an empty result; the caller's map is never changed.
        Map<String, Object> result = params == null ? new HashMap<>() : new HashMap<>(params);
        if (origin != null) {
            result.put("p_origin", origin);
        }
        return result;
    }

    public void logEvent(String name, Map<String, Object> params) {
        Log.i(TAG, name + (params == null ? "" : " " + params));
    }

    public void logTimingEvent(String name, Map<String, Object> params, int sampling) {
        // sampling plays no part: every timing event is logged like any other event.
        logEvent(name, params);
    }

    /** An error event with the server's response code. */
    public void logWithCode(String name, int code, String message) {
        // For example, ("x", 401, "denied") logs "x: 401 denied".
        logError(name, code + " " + message);
    }

    public void logError(String name, String message) {
        Log.w(TAG, name + ": " + message);
    }

    public void logErrorMessage(String name, String message) {
        logError(name, message);
    }

    // web-page flows (trap): a label of the event, such as the trap's type
    /** Puts the label in the params' free slot pl1. */
    public static void putParam(Map<String, Object> params, String value) {
        // params must be mutable and not null; any earlier pl1 value is replaced.
        params.put("pl1", value);
    }
}
