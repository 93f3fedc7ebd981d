/*
 * A name and address pair in which a null address is replaced by "UNKNOWN_PLACE".
 */
package com.weltevio.bustracker.models;

public class Place {
    public String name;
    public String address;

    public Place(String name, String address) {
        this.name = name;
        this.address = address;
        if (this.address == null) {
            this.address = "UNKNOWN_PLACE";
        }
    }
}
