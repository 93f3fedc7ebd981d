/*
 * Arrival states that ArrivalInfo.setStatus turns into display text.
 */
package com.weltevio.bustracker.models;

public enum ArrivalStatus {
    Unkown, Loading, Stopping, Arrived, Arriving, OnTheWay,
    ClientTimeout, ServerTimout, NoData,
    UpdateData,
}
