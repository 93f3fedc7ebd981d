/*
 * SAX handler that turns location elements into GeoArea objects, each collecting the route
 * elements that follow it. startDocument resets the list. currentLocation links each route to the
 * most recent location, so every route element must come after some location element.
 */
package com.weltevio.bustracker.parse;

import com.weltevio.bustracker.models.GeoArea;
import com.weltevio.bustracker.models.Route;
import com.weltevio.bustracker.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class LocationRouteParser extends BaseXmlHandler {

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
            // Each location starts with an empty route list, ready for the route elements that
            // follow.
            currentLocation.routes = new ArrayList<>();
        } else if (qName.equals("route")) {
            // Only routeKey and routeName come from the XML; every other Route argument is a fixed
            // default.
            Route route = Route.create(
                    "",
                    "",
                    getIntAttr(attributes, "routeKey", -1),
                    -1,
                    getStringAttr(attributes, "routeName", ""),
                    "",
                    "",
                    0
            );
            currentLocation.routes.add(route);
        }
    }
}
