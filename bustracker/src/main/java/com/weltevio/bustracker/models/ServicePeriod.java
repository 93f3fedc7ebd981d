/*
 * A labelled period with a code and start and end dates.
 */
package com.weltevio.bustracker.models;

import java.util.Date;

public class ServicePeriod {
    public String label;

    public String code;
    public Date start;
    public Date end;
}
