/*
 * SAX handler that turns location elements into GeoArea objects, each collecting the stop elements
 * that follow it. startDocument resets the list, and currentLocation ties each stop to the most
 * recent location. A stop element must therefore come after some location element.
 */
package com.weltevio.bustracker.parse;

import com.weltevio.bustracker.models.GeoArea;
import com.weltevio.bustracker.models.Stop;
import com.weltevio.bustracker.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class LocationStopParser extends BaseXmlHandler {

    public List<GeoArea> locations;

    @Override
    public void startDocument() {
        this.locations = new ArrayList<>();
    }

    private GeoArea currentLocation;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equals("location")) {
            GeoArea location = new GeoArea();
            location.name = getStringAttr(attributes, "name", "");
            location.longitude = getDoubleAttr(attributes, "lon", CommonUtils.defaultValue);
            location.latitude = getDoubleAttr(attributes, "lat", CommonUtils.defaultValue);
            locations.add(location);
            currentLocation = location;
            // A fresh empty stop list per location keeps stops from leaking between locations.
            currentLocation.stops = new ArrayList<>();
        } else if (qName.equals("stop")) {
            // Identity and names come from the stop element. Its coordinates are copied from the
            // enclosing location, and its sequence is fixed at 0.
            Stop stop = Stop.create(
                    getStringAttr(attributes, "provider", ""),
                    getIntAttr(attributes, "routeKey", -1),
                    getStringAttr(attributes, "routeName", ""),
                    getIntAttr(attributes, "pathId", -1),
                    getStringAttr(attributes, "pathName", ""),
                    getIntAttr(attributes, "stopId", -1),
                    getStringAttr(attributes, "stopName", ""),
                    0,
                    currentLocation.longitude,
                    currentLocation.latitude
            );
            currentLocation.stops.add(stop);
        }
    }
}
