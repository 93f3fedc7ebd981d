/*
 * Entries keep insertion order, and keying by ConfigKey makes a repeated name replace its value in
 * place; getEntries hands out the live map.
 */
package com.yahoo.android.yconfig.internal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The buckets a developer forced (from the opt-in screen): experiment id to bucket, with the
 * marker "__OVERRIDE" that has them applied after each fetch.
 */
public class OverrideConfig {
    private final Map<ConfigKey, Object> entries = new LinkedHashMap<>();

    public Map<ConfigKey, Object> getEntries() {
        return entries;
    }

    void put(String name, Object value) {
        entries.put(new ConfigKey(name), value);
    }
}
