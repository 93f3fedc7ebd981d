/*
 * Holds the metadata shared by all reports and keeps a JSON copy of it in a 4096-byte direct
 * buffer for the native crash handler. Each setter replaces its field under the lock and rewrites
 * that buffer, so the native copy follows the latest tags, user name and release.
 */
package com.yahoo.mobile.client.share.crashmanager;

import android.app.Application;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** What every report carries: the app's metadata, its tags, user name and release. */
final class CrashReporter {
    private final long startTimeMillis;
    private final JSONObject appMetadata;
    private final ByteBuffer nativeMetadata = ByteBuffer.allocateDirect(4096);
    private Map<String, String> tags = new HashMap<>();
    private String username;
    private String releaseName;

    CrashReporter(Application application, YCrashManagerConfig.FrozenConfig config, long startTimeMillis, JSONObject appMetadata) {
        this.startTimeMillis = startTimeMillis;
        this.appMetadata = appMetadata;
        updateNativeMetadata();
    }

    synchronized Map<String, String> getTags() {
        // Tags are copied in both directions, so callers never hold the map this object uses; null
        // tags become an empty map.
        return new HashMap<>(tags);
    }

    synchronized void setTags(Map<String, String> tags) {
        this.tags = tags == null ? new HashMap<String, String>() : new HashMap<>(tags);
        updateNativeMetadata();
    }

    synchronized String getUsername() {
        return username;
    }

    synchronized void setUsername(String username) {
        this.username = username;
        updateNativeMetadata();
    }

    synchronized void setReleaseName(String releaseName) {
        this.releaseName = releaseName;
        updateNativeMetadata();
    }

    ByteBuffer getNativeMetadata() {
        return nativeMetadata;
    }

    /** The report's common part, as of now. */
    synchronized JSONObject metadata() throws JSONException {
        // Parsed from its text so the puts below never touch the shared appMetadata. putOpt leaves
        // out a null user name or release.
        JSONObject json = new JSONObject(appMetadata.toString());
        json.put("tags", new JSONObject(tags));
        json.putOpt("username", username);
        json.putOpt("release", releaseName);
        json.put("appStartTime", startTimeMillis);
        return json;
    }

    private void updateNativeMetadata() {
        try {
            byte[] text = metadata().toString().getBytes(StandardCharsets.UTF_8);
            nativeMetadata.clear();
            // Text beyond 4096 bytes is cut off, and a JSONException leaves the buffer as it was.
            nativeMetadata.put(text, 0, Math.min(text.length, nativeMetadata.capacity()));
        } catch (JSONException ignored) {
        }
    }
}
