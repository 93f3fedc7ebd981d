/*
 * Nests destinations with coordinates and stations, and stations with sortable stop entries.
 */
package com.weltevio.bustracker.models;

import java.util.List;

public class StopCatalog {
    public static class Destination {
        public String name;
        public double latitude;
        public double longitude;

        public List<Station> stations;
    }

    public static class Station {
        public String name;
        public double latitude;
        public double longitude;

        public List<StopEntry> entries;
    }

    /**
     * Ordering delegates to Stop.compareStop on the wrapped stops. compareTo casts its argument,
     * so a sorted list should hold only StopEntry values.
     */
    public static class StopEntry implements Comparable {
        public Stop stop;
        public int position;

        public int compareStops(StopEntry entry) {
            return stop.compareStop(entry.stop);
        }

        @Override
        public int compareTo(Object obj) {
            return compareStops((StopEntry) obj);
        }
    }
}
