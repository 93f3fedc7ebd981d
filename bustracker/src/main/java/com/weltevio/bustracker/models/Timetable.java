/*
 * Has no behavior: the code that builds and displays timetables fills and reads these public
 * fields directly.
 */
package com.weltevio.bustracker.models;

import java.util.Date;

/**
 * One train stopping at a station, as listed in a station timetable. Unset fields keep the Java
 * defaults of null.
 */
public class Timetable {
    public String trainId;
    public String providerId;
    public String type;
    public String code;
    public String route;
    public String direction;
    public String description;
    public String remark;

    public Date arrTime;
    public Date depTime;

    /**
     * The delay text a timetable row shows; the timetable data carries none, so it stays null.
     */
    public String delay;
}
