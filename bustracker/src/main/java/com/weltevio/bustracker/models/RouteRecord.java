/*
 * A route's id, names, endpoints, count, version and stop ids, with extra string fields that the
 * LinkedHashMap keeps in insertion order.
 */
package com.weltevio.bustracker.models;

import java.util.LinkedHashMap;

public class RouteRecord {
    public String id;

    public String name;
    public String description;

    public String origin;
    public String destination;
    public int count;

    public String version;

    public String[] stopIds;

    public LinkedHashMap<String, String> extras;
}
