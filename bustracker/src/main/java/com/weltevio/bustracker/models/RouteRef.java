/*
 * Refers to a route by id, with a display name and a sequence number.
 */
package com.weltevio.bustracker.models;

public class RouteRef {
    public String name;
    public String routeId;
    public int sequence;
}
