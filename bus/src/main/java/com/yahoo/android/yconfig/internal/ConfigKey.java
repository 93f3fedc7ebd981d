/*
 * Two keys are equal, and hash alike, exactly when their names are equal, so a repeated name
 * replaces an entry in a map.
 */
package com.yahoo.android.yconfig.internal;

/** The name of one configured value. */
public class ConfigKey {
    private final String name;

    public ConfigKey(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfigKey && ((ConfigKey) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
