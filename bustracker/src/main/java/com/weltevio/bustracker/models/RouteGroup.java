/*
 * An identified route group with a name, a description and its stop points.
 */
package com.weltevio.bustracker.models;

import java.util.List;

public class RouteGroup {
    public String id;
    public String name;

    public String description;

    public List<StopPoint> stops;
}
