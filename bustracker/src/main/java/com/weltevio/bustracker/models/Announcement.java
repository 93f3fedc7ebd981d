/*
 * Holds one service announcement: its category, dates, texts, link and affected service periods.
 */
package com.weltevio.bustracker.models;

import java.util.Date;
import java.util.List;

public class Announcement {
    public String id;
    public String type;
    public String category;

    public Date startDate;
    public Date endDate;

    public String code;

    public String title;
    public String subject;
    public String content;

    public String note;
    public String url;
    public List<ServicePeriod> periods;

    /**
     * Joins the title and code, so title "Detour" with code "A1" gives "Detour (A1)".
     */
    public String getDisplayTitle() {
        return title + " (" + code + ")";
    }
}
