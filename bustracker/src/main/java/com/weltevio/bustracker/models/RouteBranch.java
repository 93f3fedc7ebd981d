/*
 * A route branch built only through create, which sets id, direction and name. stops stays null
 * until a caller assigns it.
 */
package com.weltevio.bustracker.models;

import java.util.List;

public class RouteBranch {
    private RouteBranch() {}

    public int id;
    public int direction;
    public String name;

    public List<Stop> stops;

    public static RouteBranch create(int id, int direction, String name) {
        RouteBranch branch = new RouteBranch();
        branch.id = id;
        branch.direction = direction;
        branch.name = name;
        return branch;
    }
}
