/*
 * Collects events as JSON in memory and, on each add, records the running count in private shared
 * preferences under a key unique to this buffer. setContext must be called first; until then
 * audit() returns null and nothing is recorded, though events still collect. After the batch is
 * written, cleanup() deletes the key; the array itself is never cleared here.
 */
package com.yahoo.uda.yi13n.internal;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

/**
 * Events held in memory until they are written to a batch file. Each buffer notes in the audit
 * preferences that it holds unwritten events, so the next start can tell events were lost;
 * cleanup() removes the note once the batch is on disk.
 */
public class I13NEventBuffer {
    private static Context sContext;
    private final JSONArray mEvents = new JSONArray();
    private final String mAuditKey = String.valueOf(System.nanoTime());

    public static synchronized void setContext(Context context) {
        // Keeps the application context rather than the caller's, so this static field holds no
        // activity alive.
        sContext = context.getApplicationContext();
    }

    private static SharedPreferences audit() {
        return sContext == null ? null
                : sContext.getSharedPreferences(sContext.getPackageName() + "I13NEVENTAUDIT", Context.MODE_PRIVATE);
    }

    public void addEvent(Event event) {
        mEvents.put(event.toJSONObject());
        SharedPreferences audit = audit();
        if (audit != null) {
            audit.edit().putInt(mAuditKey, mEvents.length()).apply();
        }
    }

    public int length() {
        return mEvents.length();
    }

    public JSONArray getEventArray() {
        return mEvents;
    }

    public void cleanup() {
        SharedPreferences audit = audit();
        if (audit != null) {
            audit.edit().remove(mAuditKey).apply();
        }
    }
}
