/*
 * One stop on a route: identifiers, name, address, sequence and coordinates.
 */
package com.weltevio.bustracker.models;

public class StopPoint {
    public String id;
    public String code;
    public String name;

    public String address;
    public int sequence;

    public double latitude;
    public double longitude;
}
