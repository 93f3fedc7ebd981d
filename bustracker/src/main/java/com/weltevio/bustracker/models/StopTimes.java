/*
 * A stop with coordinates, distance fields and a packed per-route schedule string. getRouteTimes
 * unpacks one weekday column of that string into a map from route key to minutes.
 */
package com.weltevio.bustracker.models;

import com.weltevio.bustracker.util.CommonUtils;

import java.util.HashMap;

public class StopTimes {
    public String id;
    public String name;
    public String label;
    public double latitude;
    public double longitude;
    public String routes;

    /**
     * These start at Float.MAX_VALUE, so any measured distance compares smaller.
     */
    public float minDistance = Float.MAX_VALUE;
    public float bestDistance = Float.MAX_VALUE;
    public float distance = 0f;

    /**
     * Weekdays 0 to 4 select columns 1 to 5, and any other value selects column 0. With routes
     * "R1,10,12;R2,5" and weekday 1, R1 maps to 12, and R2 is left out because it has no third
     * column. Later duplicate keys overwrite earlier ones.
     */
    public HashMap<String, Integer> getRouteTimes(int weekday) {
        int offset;

        switch (weekday) {
            case 0: offset = 1; break;
            case 1: offset = 2; break;
            case 2: offset = 3; break;
            case 3: offset = 4; break;
            case 4: offset = 5; break;
            default: offset = 0; break;
        }

        // Entries are separated by ';', columns by ','; the first column is the key.
        String[] tokens = routes.split(";");
        HashMap<String, Integer> times = new HashMap<>();
        for (String token : tokens) {
            String[] infos = token.split(",");
            if (infos.length > offset) {
                Integer minutes = CommonUtils.parseIntOrDefault(infos[offset], -1);
                times.put(infos[0], minutes);
            }
        }

        return times;
    }
}
