/*
 * An identified, named group of route records held in a public list.
 */
package com.weltevio.bustracker.models;

import java.util.List;

public class RouteCollection {
    public String id;
    public String name;

    public List<RouteRecord> routes;
}
